package com.selsario.skywalk.common.util;

import com.selsario.skywalk.project.dto.Size;
import com.selsario.skywalk.project.dto.SizeUnit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * Utility methods to properly format byte counts
 * as kilobytes, megabytes and so on
 */
public class SizeUtil {

	private static final int DefaultBigDecimalScale = 4;
    /**
     * DecimalFormat is not thread-safe, so this shared instance is only handed out as a copy
     * through getDecimalFormat().
     */
    private static DecimalFormat df = new DecimalFormat("#.##"); 

	/**
	 * Splits a value such as "1.5gb" into the number "1.5" and the unit "gb". There is no sign and
	 * no anchoring, so callers use find() and get digits and letters only.
	 */
	public static final Pattern PTTRN_SEPERATE_SIZE_AND_METRIC = Pattern.compile("([0-9]*\\.?[0-9]+)([a-z]+)", Pattern.CASE_INSENSITIVE);
    
    public static DecimalFormat getDecimalFormat() {
    	// we will clone the decimal format 
    	// to avoid concurrent parsing 
    	// issues
    	return (DecimalFormat) df.clone();
    }
	
	/**
	 * This method formats the size given as string, into the appropriate integral sized unit.
	 * It is up to the caller to determine if the result is an integral size or not because we may be losing some precision.
	 *  
	 * @param value decimal string representing the size of a certain capacity.
	 * @return Size object
	 */
	public static Size formatDecimalSize(String value) {
		
		// attempt to parse as double if we have '.' or 'E' (scientific notation)
		if (value.indexOf(".") > 0 || value.toUpperCase().indexOf("E") > 0) {
			// The double path is taken only when '.' or 'E' appears after the first character. A
			// null value throws NullPointerException before any parsing.
			Double dSize = Double.parseDouble(value);
			return formatDoubleSize(dSize);
		}
		else {
			// Plain integers are tried as long first and fall back to BigInteger when they are out
			// of long range. Text that is not numeric still throws NumberFormatException from the
			// BigInteger constructor.
			try {
				// attempt to parse as long
				Long lSize = Long.parseLong(value, 10);
				return formatLongSize(lSize);
			}
			catch (NumberFormatException ne) {
				// if we now get NumberFormat exception, we should try BigInteger
				BigInteger bSize = new BigInteger(value, 10);
				return formatBigIntegerSize(bSize);
			}
		}
	}

	/**
	 * This method formats the BigInteger into the appropriate integral sized unit with 4 decimal places.
	 * 
	 * @param bSize BigInteger storing bytes
	 * @return Size object
	 */
	public static Size formatBigIntegerSize(BigInteger bSize) {
	    return formatBigIntegerSize(bSize, SizeUnit.B, DefaultBigDecimalScale);
	}

	/**
	 * Units are tried from largest to smallest, and the first one the size reaches or that equals
	 * minUnit wins. So minUnit sets the smallest unit reported: half a GB with minUnit GB comes
	 * back as 0.5 GB, not in MB.
	 */
	public static Size formatBigIntegerSize(BigInteger bSize, SizeUnit minUnit, int bigDecimalScale) {
        double sizeInUnit = 0;
        BigDecimal bd = new BigDecimal(bSize);
		// Quotients are rounded half-even to bigDecimalScale decimals, so with scale 4 a third of
		// a TB is reported as 0.3333 TB.
		RoundingMode rm = RoundingMode.HALF_EVEN;
		// This default is returned when no branch matches, for example a negative size with
		// minUnit B, which yields 0 GB.
		SizeUnit sizeUnit = SizeUnit.GB;
		if(bSize.compareTo(SizeUnit.ZB.bigValue()) >= 0
				|| minUnit == SizeUnit.ZB) {
			sizeInUnit = bd.divide(new BigDecimal(SizeUnit.ZB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.ZB;
		}
		else if(bSize.compareTo(SizeUnit.EB.bigValue()) >= 0
				|| minUnit == SizeUnit.EB) {
			sizeInUnit = bd.divide(new BigDecimal(SizeUnit.EB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.EB;
		}
		else if(bSize.compareTo(SizeUnit.PB.bigValue()) >= 0
				|| minUnit == SizeUnit.PB) {
			sizeInUnit = bd.divide(new BigDecimal(SizeUnit.PB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.PB;
		}
		else if (bSize.compareTo(SizeUnit.TB.bigValue()) >= 0
				|| minUnit == SizeUnit.TB) {
			sizeInUnit = bd.divide(new BigDecimal(SizeUnit.TB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.TB;
		}
		else if (bSize.compareTo(SizeUnit.GB.bigValue()) >= 0
				|| minUnit == SizeUnit.GB) {
			sizeInUnit = bd.divide(new BigDecimal(SizeUnit.GB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.GB;
		}
		else if (bSize.compareTo(SizeUnit.MB.bigValue()) >= 0
				|| minUnit == SizeUnit.MB) {
			sizeInUnit = bd.divide(new BigDecimal(SizeUnit.MB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.MB;
		}
		else if (bSize.compareTo(SizeUnit.KB.bigValue()) >= 0
				|| minUnit == SizeUnit.KB){
		    sizeInUnit = bd.divide(new BigDecimal(SizeUnit.KB.bigValue()), bigDecimalScale, rm).doubleValue();
			sizeUnit = SizeUnit.KB;
		}
		else if (bSize.compareTo(SizeUnit.B.bigValue()) >= 0){
			// Plain bytes skip the division, so no scale or rounding is applied to them.
			sizeInUnit = bSize.doubleValue();
			sizeUnit = SizeUnit.B;
		}
		return new Size(sizeInUnit, sizeUnit);
	}

	/**
	 * This method formats the long value into the appropriate integral sized unit.
	 * 
	 * @param lSize Long storing bytes
	 * @return Size object
	 */
	public static Size formatLongSize(Long lSize) {
		return formatLongSize(lSize, SizeUnit.B);
	}
	
	/**
	 * This method formats the long value into the appropriate integral sized unit.
	 * 
	 * @param lSize Long storing bytes
	 * @param minUnit requested unit. The method will return the largest integral size that is greater than 
	 * or equals to the requested unit. If the requested unit is Gigabyte but the size can be represented in Terabytes,
	 * Terabytes will be the resulting size unit. If the requested unit is Megabytes but the size is smaller,
	 * the size is still reported in Megabytes.
	 * @return Size object
	 */
	public static Size formatLongSize(Long lSize, SizeUnit minUnit) {
		// This version checks units only up to EB, and ZB is never matched here.
		double sizeInUnit = 0;
		// A negative size with minUnit B matches no branch and is returned as 0 GB.
		SizeUnit sizeUnit = SizeUnit.GB;
		if(lSize < SizeUnit.EB.longValue() 
				&& minUnit != SizeUnit.EB) {
			if(lSize < SizeUnit.PB.longValue()
					&& minUnit != SizeUnit.PB) {
				if (lSize < SizeUnit.TB.longValue() 
						&& minUnit != SizeUnit.TB) {
					if (lSize < SizeUnit.GB.longValue()
							&& minUnit != SizeUnit.GB) {
						if (lSize < SizeUnit.MB.longValue()
								&& minUnit != SizeUnit.MB) {
							if (lSize < SizeUnit.KB.longValue()
									&& minUnit != SizeUnit.KB) {
								if (lSize >= SizeUnit.B.longValue()) {
									sizeInUnit = lSize;
									sizeUnit = SizeUnit.B;
								}
							}
							else {
								sizeInUnit = ((double)lSize) / SizeUnit.KB.doubleValue();
								sizeUnit = SizeUnit.KB;
							}
						}
						else {
							sizeInUnit = ((double)lSize) / SizeUnit.MB.doubleValue();
							sizeUnit = SizeUnit.MB;
						}
					}
					else {
						sizeInUnit = ((double)lSize) / SizeUnit.GB.doubleValue();
						sizeUnit = SizeUnit.GB;
					}
				}
				else {
					sizeInUnit = ((double)lSize) / SizeUnit.TB.doubleValue();
					sizeUnit = SizeUnit.TB;
				}	    
			}
			else {
				sizeInUnit = ((double)lSize) / SizeUnit.PB.doubleValue();
				sizeUnit = SizeUnit.PB;
			}
		}
		else {
			// longValue() returns a boxed value here, so doubleValue() is called on it.
			sizeInUnit = ((double)lSize) / SizeUnit.EB.longValue().doubleValue();
			sizeUnit = SizeUnit.EB;
		}

		return new Size(sizeInUnit, sizeUnit);
	}

	public static Size formatDoubleSize(Double dSize) {
	    return formatDoubleSize(dSize, SizeUnit.B);
	}

	/**
	 * This version has no ZB branch, so sizes of a ZB and above are reported in EB. NaN fails
	 * every comparison, so it falls to 0 GB unless minUnit matches first.
	 */
	public static Size formatDoubleSize(Double dSize, SizeUnit minUnit) {
		double sizeInUnit = 0.0;
		SizeUnit sizeUnit = SizeUnit.GB;
		if(dSize >= SizeUnit.EB.longValue()
				|| minUnit == SizeUnit.EB) {
			sizeInUnit = dSize / SizeUnit.EB.longValue().doubleValue();
			sizeUnit = SizeUnit.EB;
		}
		else if(dSize >= SizeUnit.PB.doubleValue()
				|| minUnit == SizeUnit.PB) {
			sizeInUnit = dSize / SizeUnit.PB.doubleValue();
			sizeUnit = SizeUnit.PB;
		}
		else if (dSize >= SizeUnit.TB.doubleValue()
				|| minUnit == SizeUnit.TB) {
			sizeInUnit = dSize / SizeUnit.TB.doubleValue();
			sizeUnit = SizeUnit.TB;
		}
		else if (dSize >= SizeUnit.GB.doubleValue()
				|| minUnit == SizeUnit.GB) {
			sizeInUnit = dSize / SizeUnit.GB.doubleValue();
			sizeUnit = SizeUnit.GB;
		}
		else if (dSize >= SizeUnit.MB.doubleValue()
				|| minUnit == SizeUnit.MB) {
			sizeInUnit = dSize / SizeUnit.MB.doubleValue();
			sizeUnit = SizeUnit.MB;
		}
		else if (dSize >= SizeUnit.KB.doubleValue()
				|| minUnit == SizeUnit.KB){
			sizeInUnit = dSize / SizeUnit.KB.doubleValue();
			sizeUnit = SizeUnit.KB;
		}
		else if(dSize >= SizeUnit.B.doubleValue()) {
			sizeInUnit = dSize;
			sizeUnit = SizeUnit.B;
		}
		return new Size(sizeInUnit, sizeUnit);
	}

	public static long convertUnitToBytes(double value, String unitName) {
		return convertUnitToBytes(value, SizeUnit.fromName(unitName));
	}
	
	public static long convertUnitToBytes(double value, SizeUnit unit) {
		// The double-to-long cast drops any fractional byte, rounding toward zero, and clamps
		// results beyond the long range to Long.MAX_VALUE.
		return (long)(value * unit.longValue().longValue());
	}
	
	public static double convertUnitToGB(double value, String unitName) {
		return convertUnitToGB(value, SizeUnit.fromName(unitName));
	}
	
	public static double convertUnitToGB(double value, SizeUnit unit) {
		double convertedValue;
		// The steps between adjacent units use KB, MB and GB as ratios. This holds only while each
		// unit is KB.doubleValue() times the one below it, and ZB has no case here, so it throws.
		switch(unit)
		{
			case B:
			    convertedValue = value / SizeUnit.GB.doubleValue();
			    break;
			case KB:
			    convertedValue = value / SizeUnit.MB.doubleValue();
			    break;
			case MB:
			    convertedValue = value / SizeUnit.KB.doubleValue();
			    break;
			case GB:
			    convertedValue = value;
			    break;
			case TB:
			    convertedValue = value * SizeUnit.KB.doubleValue();
			    break;
			case PB:
			    convertedValue = value * SizeUnit.MB.doubleValue();
			    break;
			case EB:
			    convertedValue = value * SizeUnit.GB.doubleValue();
			    break;
			default:
			    throw new NumberFormatException("Unable to convert " + value + " " + unit + " to GB");
		}
		return convertedValue;
	}

    public static double decimalIntegerToDouble(String value) {
        try {
            // Long is tried first so that values within long range take the plain long path.
            // Larger integers go through BigInteger and may lose precision as a double.
            Long lSize = Long.valueOf(value, 10);
            return lSize.doubleValue();
        }
        catch (NumberFormatException ne) {
            BigInteger bSize = new BigInteger(value, 10);
            return bSize.doubleValue();
        }
    }

	public static long decimalIntegerToLong(String value) {
	    // Throws NumberFormatException for decimals, exponents or values beyond the long range.
	    return Long.parseLong(value, 10);
	}	
}
