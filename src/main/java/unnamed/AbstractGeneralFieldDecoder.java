/*
 * Picks a field decoder for a bit row by testing leading bits and then wider and wider numeric
 * prefixes. It keeps the row and a GeneralAppIdDecoder built from that same row, which the chosen
 * subclass uses in decode.
 */
package unnamed;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

public abstract class AbstractGeneralFieldDecoder
{
	public final BitRow bitArray;
	public final GeneralAppIdDecoder generalAppIdDecoder;

	public AbstractGeneralFieldDecoder(BitRow information)
	{
		this.bitArray = information;
		// Built from the same row the field holds, so the accessors and the subclass read one
		// shared row.
		this.generalAppIdDecoder = new GeneralAppIdDecoder(information);
	}

	/**
	 * Checks go from the shortest prefix to the longest. Bit 1 set picks one decoder and bit 2
	 * clear picks another. After that, the values read from position 1 with widths 4, 5 and 7 are
	 * matched in turn. Example: bit 1 clear, bit 2 set and a 4-wide value of 5 returns
	 * Ai01320xDecoder, and the wider values are never read. A row that matches no case throws
	 * IllegalStateException.
	 */
	public static AbstractGeneralFieldDecoder create(BitRow information)
	{
		if (information.get(1))
		{
			return new Ai01AndOtherAisDecoder(information);
		}
		if (!information.get(2))
		{
			return new AnyAiDecoder(information);
		}
		int fourBitEncodationMethod = GeneralAppIdDecoder.extractNumericValue(information, 1, 4);
		switch (fourBitEncodationMethod)
		{
			case 4:
				return new Ai013103Decoder(information);
			case 5:
				return new Ai01320xDecoder(information);
		}
		int fiveBitEncodationMethod = GeneralAppIdDecoder.extractNumericValue(information, 1, 5);
		switch (fiveBitEncodationMethod)
		{
			case 12:
				return new Ai01392xDecoder(information);
			case 13:
				return new Ai01393xDecoder(information);
		}
		// The eight 7-wide values pair a first code that alternates between 310 and 320 with a
		// second code that rises by 2 every two values, from 11 up to 17.
		int sevenBitEncodationMethod = GeneralAppIdDecoder.extractNumericValue(information, 1, 7);
		switch (sevenBitEncodationMethod)
		{
			case 56:
				return new Ai013x0x1xDecoder(information, "310", "11");
			case 57:
				return new Ai013x0x1xDecoder(information, "320", "11");
			case 58:
				return new Ai013x0x1xDecoder(information, "310", "13");
			case 59:
				return new Ai013x0x1xDecoder(information, "320", "13");
			case 60:
				return new Ai013x0x1xDecoder(information, "310", "15");
			case 61:
				return new Ai013x0x1xDecoder(information, "320", "15");
			case 62:
				return new Ai013x0x1xDecoder(information, "310", "17");
			case 63:
				return new Ai013x0x1xDecoder(information, "320", "17");
		}
		throw new IllegalStateException("unknown decoder: " + information);
	}

	public abstract String decode() throws NotFoundException, FormatException;

	public final GeneralAppIdDecoder getGeneralAppIdDecoder()
	{
		return generalAppIdDecoder;
	}

	public final BitRow getBitArray()
	{
		return bitArray;
	}
}
