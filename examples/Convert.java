/*
 * Converts the file at the first argument's path into the second path, then prints the outcome.
 */
import com.obbetra.converter.Converter;

public class Convert
{
    public static void main(String[] args)
    {
        Converter.ConversionResult result = Converter.createConverter("Default").processConversion(args[0], args[1], "");
        System.out.println(result.ErrorCode + " " + result.Title + " " + result.ErrorText);
    }
}
