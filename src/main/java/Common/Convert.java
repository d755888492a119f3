package Common;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Convert
{
	/**
	 * v to places decimals; trim drops trailing zeros and a bare point, so 3.0 gives "3".
	 */
	public static String RoundedString(double v, int places, boolean trim)
	{
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds
		// HALF_UP to 2.68, not 2.67.
		String s = BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).toPlainString();
		// Trimming only happens when a point is present, so "100" keeps its zeros.
		if (trim && s.contains("."))
		{
			s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		}
		return s;
	}

	public static double Round(double v, int places, boolean trim)
	{
		return Double.parseDouble(RoundedString(v, places, trim));
	}

	public static String DoubleToString(double v)
	{
		return RoundedString(v, 2, true);
	}
}
