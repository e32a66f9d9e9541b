/*
 * Verifies six-digit time-based one-time codes against a text record of digits kept at fixed
 * positions, and on success writes back an updated record with a fresh checksum.
 * ValidateRegistrationCode checks the record's length and its 32-character hash for the type
 * character at index 6 ('3', '4' or '7'). For type '7' records, VerifyPassword (through Generate)
 * and CheckPassword each run a search. The search parses the start time, last-accepted time, drift
 * and secret bytes, derives a minute counter from the current UTC+8 time, and compares Scrambler
 * output for nearby counters with the password. The caller's int array carries the record in and
 * the updated record out; 200 means accepted and 300 means the code was not accepted.
 */
package drarorix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class OtpGenerator
{
	private int state = 0;
	
	/**
	 * Prefix of every string given to Hasher, both when a record's checksum is checked and when it
	 * is recomputed after an accepted code, so records validate only under the same prefix value.
	 */
	private String seed = "SALT_PLACEHOLDER";

	public OtpGenerator()
	{
		state = 0;
	}

	// Reads the fields packed as ASCII digits at fixed positions of the seed key code
	private static int ParseSeedKeyCode(String bsSeedKeyCode, byte[] rVerificationCode, DateTime[] pInit, DateTime[] pEnd,
										int[] rStepOffset, int[] rTimeInitEnd, byte[] rSeedNumHourColumnPosition,
										byte[] rSeedV401IncludeTime, byte[] rSeedV401VerificationCode2, int[] rCodeValidSeconds,
										int[] rKeyCodeLength, byte[] rKeyValidSeconds)
	{
		// Returns -1 only for null, and the callers ignore the result. Non-null input must reach
		// index 397 and index eventSteps+118, or charAt throws.
		if (bsSeedKeyCode == null)
			return -1;
		// Three digits give the number of secret bytes. Indexes 94..98 supply the first five, the
		// rest come from 124 onward, and a zero byte ends them at index eventSteps, so eventSteps
		// must stay below the 200-byte buffer the callers allocate. E.g. "012" gives 12 bytes:
		// 94..98, then 124..130.
		int eventSteps = (bsSeedKeyCode.charAt(91)-0x30)*100+(bsSeedKeyCode.charAt(92)-0x30)*10+(bsSeedKeyCode.charAt(93)-0x30);
		for (int i=0; i<5; i++)
		{
			rVerificationCode[i]=(byte)bsSeedKeyCode.charAt(i+94);
		}
		for (int i=0; i<eventSteps-5; i++)
		{
			rVerificationCode[i+5]=(byte)bsSeedKeyCode.charAt(i+94+30);
		}
		rVerificationCode[eventSteps] = 0;
		// Date fields are spread over non-adjacent positions; e.g. the start year takes its
		// thousands and hundreds from 81-82 and its tens and units from 89-90. The end fields are
		// the positions the accept paths overwrite, so a later parse sees the last accepted time.
		pInit[0].year = (bsSeedKeyCode.charAt(81)-0x30)*1000+(bsSeedKeyCode.charAt(82)-0x30)*100+(bsSeedKeyCode.charAt(89)-0x30)*10+(bsSeedKeyCode.charAt(90)-0x30);
		pInit[0].month = (bsSeedKeyCode.charAt(112)-0x30)*10+(bsSeedKeyCode.charAt(113)-0x30);
		pInit[0].day = (bsSeedKeyCode.charAt(116)-0x30)*10+(bsSeedKeyCode.charAt(117)-0x30);

		pInit[0].hour = (bsSeedKeyCode.charAt(85)-0x30)*10+(bsSeedKeyCode.charAt(86)-0x30);
		pInit[0].minute = (bsSeedKeyCode.charAt(108)-0x30)*10+(bsSeedKeyCode.charAt(109)-0x30);
		pInit[0].second = (bsSeedKeyCode.charAt(120)-0x30)*10+(bsSeedKeyCode.charAt(121)-0x30);

		pEnd[0].year = (bsSeedKeyCode.charAt(110)-0x30)*1000+(bsSeedKeyCode.charAt(111)-0x30)*100+(bsSeedKeyCode.charAt(114)-0x30)*10+(bsSeedKeyCode.charAt(115)-0x30);
		pEnd[0].month = (bsSeedKeyCode.charAt(118)-0x30)*10+(bsSeedKeyCode.charAt(119)-0x30);
		pEnd[0].day = (bsSeedKeyCode.charAt(87)-0x30)*10+(bsSeedKeyCode.charAt(88)-0x30);

		pEnd[0].hour = (bsSeedKeyCode.charAt(106)-0x30)*10+(bsSeedKeyCode.charAt(107)-0x30);
		pEnd[0].minute = (bsSeedKeyCode.charAt(83)-0x30)*10+(bsSeedKeyCode.charAt(84)-0x30);
		pEnd[0].second = (bsSeedKeyCode.charAt(122)-0x30)*10+(bsSeedKeyCode.charAt(123)-0x30);
		// Drift in minutes, three digits at 100..102, made negative when index 99 is '2', the sign
		// flag written on acceptance. E.g. '2','0','4','7' gives -47.
		rStepOffset[0] = (bsSeedKeyCode.charAt(100)-0x30)*100+(bsSeedKeyCode.charAt(101)-0x30)*10+(bsSeedKeyCode.charAt(102)-0x30);
		if(bsSeedKeyCode.charAt(99) == '2')
			rStepOffset[0] = -Math.abs(rStepOffset[0]);
		rTimeInitEnd[0] = (bsSeedKeyCode.charAt(104)-0x30)*10+(bsSeedKeyCode.charAt(105)-0x30);

		if(bsSeedKeyCode.charAt(102) == '2')
			rTimeInitEnd[0] = -rTimeInitEnd[0];
		// Single-digit fields are taken as digit values, while the second verification code keeps
		// raw characters and is zero-terminated in slot 6.
		rSeedNumHourColumnPosition[0] = (byte)(bsSeedKeyCode.charAt(224)-0x30);
		rSeedV401IncludeTime[0] = (byte)(bsSeedKeyCode.charAt(386)-0x30);
		rSeedV401VerificationCode2[0] = (byte)bsSeedKeyCode.charAt(225);
		rSeedV401VerificationCode2[1] = (byte)bsSeedKeyCode.charAt(226);
		rSeedV401VerificationCode2[2] = (byte)bsSeedKeyCode.charAt(393);
		rSeedV401VerificationCode2[3] = (byte)bsSeedKeyCode.charAt(394);
		rSeedV401VerificationCode2[4] = (byte)bsSeedKeyCode.charAt(395);
		rSeedV401VerificationCode2[5] = (byte)bsSeedKeyCode.charAt(396);
		rSeedV401VerificationCode2[6] = 0;
		// Four digits give the code period in seconds; the callers search only for 60 and 20, so
		// any other value finds no rolling code.
		rCodeValidSeconds[0] = (bsSeedKeyCode.charAt(387)-0x30)*1000 + (bsSeedKeyCode.charAt(388)-0x30)*100 + (bsSeedKeyCode.charAt(389)-0x30)*10 + (bsSeedKeyCode.charAt(390)-0x30);
		rKeyCodeLength[0] = (bsSeedKeyCode.charAt(391)-0x30)*10 + (bsSeedKeyCode.charAt(392)-0x30);
		rKeyValidSeconds[0] = (byte)(bsSeedKeyCode.charAt(397)-0x30);
		return 1;
	}

	/**
	 * Returns the wall clock as UTC+8 fields; if Calendar throws, the DateTime is returned as its
	 * constructor left it.
	 */
	private static DateTime GetCurrentDate()
	{
		DateTime current = new DateTime();
		try
		{
			// GMT shifted by 8 hours
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Etc/Greenwich"));
			cal.add(Calendar.HOUR,8);
			current.day = cal.get(Calendar.DAY_OF_MONTH);
			current.year = cal.get(Calendar.YEAR);
			// Calendar months are zero-based, hence the +1.
			current.month = cal.get(Calendar.MONTH) + 1;
			current.hour = cal.get(Calendar.HOUR_OF_DAY);
			current.minute = cal.get(Calendar.MINUTE);
			current.second = cal.get(Calendar.SECOND);
		}
		catch (Exception ex)
		{
		}
		return current;
	}

	/**
	 * Checks a six-character code for a type '7' record. It validates the record, tries the
	 * one-time fixed code stored in it, then searches rolling codes around the current counter. On
	 * a match it rewrites bsCharSets and returns 200; bsCharSets must already hold the record,
	 * which VerifyPassword ensures. A miss returns 300, and an exception returns -2.
	 */
	private int Generate(String bsSeedKeyCode, String password, int[] bsCharSets, int checkSeconds)
	{
		DateTime[] pInit = new DateTime[1];
		DateTime[] pEnd = new DateTime[1];
		pInit[0] = new DateTime();
		pEnd[0] = new DateTime();
		DateTime dtTemp = new DateTime();
		Hasher hasher = new Hasher();
		Scrambler scrambler = new Scrambler();
		byte[] rVerificationCode = new byte[200];
		int[] rStepOffset = new int[1];
		int[] rTimeInitEnd = new int[1];
		byte[] rSeedNumHourColumnPosition = new byte[1];
		byte[] rSeedV401IncludeTime = new byte[1];
		byte[] rSeedV401VerificationCode2 = new byte[7];
		int[] rCodeValidSeconds = new int[1];
		int[] rKeyCodeLength = new int[1];
		byte[] rKeyValidSeconds = new byte[1];
		byte[] digits = new byte[10];

		if (ValidateRegistrationCode(bsSeedKeyCode) != 1)
			return -1;

		// VerifyPassword, the only caller, passes 600, so the threshold is met.
		if (!bsCharSets.equals("") && checkSeconds >= 600)
		{
			if (password.length() != 6)
				return 300;
			try
			{
				// current supplies the time written into the record on success; dtNow, read
				// separately, drives the counter.
				DateTime current = GetCurrentDate();
				ParseSeedKeyCode(bsSeedKeyCode, rVerificationCode, pInit, pEnd, rStepOffset, rTimeInitEnd,
						rSeedNumHourColumnPosition, rSeedV401IncludeTime, rSeedV401VerificationCode2, rCodeValidSeconds,
						rKeyCodeLength, rKeyValidSeconds);
				SimpleDateFormat simple=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ParsePosition pos=new ParsePosition(0);
				ParsePosition pos1=new ParsePosition(0);
				ParsePosition pos2=new ParsePosition(0);
				// All three dates go through the same formatter in the JVM's default zone, so only
				// their differences matter. If Format's text does not parse, parse returns null
				// and the next getTime throws, ending in -2 from the outer catch.
				Date dtInit = simple.parse(pInit[0].Format(),pos);
				Date dtEnd = simple.parse(pEnd[0].Format(),pos1);
				Date dtNow = simple.parse(GetCurrentDate().Format(),pos2);
				long elapsedSeconds = dtNow.getTime()/1000L - dtInit.getTime()/1000L;
				long endSeconds = dtEnd.getTime()/1000L - dtInit.getTime()/1000L;
				// Seconds part of the last accepted time relative to start, used by the 20-second
				// search to skip slots already consumed.
				int endSecond = (int)endSeconds % 60;
				long elapsedMinutes = elapsedSeconds/60L;
				// Both are whole minutes since the start time. The rolling counter is elapsed
				// minutes plus drift, e.g. 1000 minutes with drift 3 gives counter 1003.
				long endMinutes = endSeconds/60L;
				long daysSinceEnd = (dtNow.getTime()/1000L - dtEnd.getTime()/1000L)/60L/60L/24L;
				// search window in minutes grows with the time since the last sync
				int searchMinutes;
				// E.g. 100 days since the last accepted time gives 190 minutes each way; more than
				// 720 days gives 360.
				if (daysSinceEnd <= 60L)
					searchMinutes = 160;
				else if (daysSinceEnd > 60L && daysSinceEnd <= 360L)
					searchMinutes = 190;
				else if (daysSinceEnd > 360L && daysSinceEnd <= 720L)
					searchMinutes = 220;
				else
					searchMinutes = 360;

				// Six characters from 228..235, taken in a fixed permuted order, form a stored
				// one-time code; all '0' means none is pending.
				int[] fixedPassword = {bsSeedKeyCode.charAt(229), bsSeedKeyCode.charAt(231), bsSeedKeyCode.charAt(228),
						bsSeedKeyCode.charAt(235), bsSeedKeyCode.charAt(234), bsSeedKeyCode.charAt(230), 0};
				String p401passwordFirst6 = "";

				for(int i = 0; i<6; i++)
				{
					p401passwordFirst6 += (char)(fixedPassword[i]);
				}

				try
				{
					if(!p401passwordFirst6.equals("000000"))
					{
						// Reads the fixed code's issue time: a two-digit year plus 2000, then
						// month, hour, day, minute and second from positions around the code.
						// Indexes 244..246 give its validity in seconds, e.g. "120" accepts the
						// code while fewer than 120 seconds have passed since that time.
						dtTemp.year = (bsCharSets[232]-0x30)*10 + 2000 + (bsCharSets[233]-0x30);
						dtTemp.month = (bsCharSets[236]-0x30)*10 + (bsCharSets[237]-0x30);
						dtTemp.day = (bsCharSets[240]-0x30)*10 + (bsCharSets[241]-0x30);
						dtTemp.hour = (bsCharSets[238]-0x30)*10 + (bsCharSets[239]-0x30);
						dtTemp.minute = (bsCharSets[242]-0x30)*10 + (bsCharSets[243]-0x30);
						dtTemp.second = (bsCharSets[247]-0x30)*10 + (bsCharSets[248]-0x30);

						Date dt1 = simple.parse(dtTemp.Format(),new ParsePosition(0));

						int rSeedV402HasEventSecondError1Error2 = (bsCharSets[244]-0x30)*100+(bsCharSets[245]-0x30)*10+(bsCharSets[246]-0x30);
						int rFixedSeedTimeCompareError = (int)(dtNow.getTime()/1000L - dt1.getTime()/1000L);

						if(rFixedSeedTimeCompareError < rSeedV402HasEventSecondError1Error2)
						{
							if(p401passwordFirst6.equals(password))
							{
								// Zeroing the six positions turns the stored code into "000000",
								// so the check above skips it and it cannot be accepted twice.
								bsCharSets[229] = 0x30;
								bsCharSets[231] = 0x30;
								bsCharSets[228] = 0x30;
								bsCharSets[235] = 0x30;
								bsCharSets[234] = 0x30;
								bsCharSets[230] = 0x30;

								// Rebuilds the checksum. Hasher digests the prefix, characters
								// 0..48 and 81..399, and the first 32 characters replace 49..80.
								// This is the layout ValidateRegistrationCode checks for a
								// 400-character type '7' record, so the returned record validates
								// on the next call.
								String text = seed;
								for(int i= 0; i<49; i++)
								{
									text += (char)(bsCharSets[i]);
								}
								for(int i= 0; i<319; i++)
								{
									text += (char)(bsCharSets[81+i]);
								}

								String ret = hasher.hash(text);
								for(int i = 0; i < 32; i++)
								{
									bsCharSets[i+49] = ret.charAt(i);
								}
								return 200;
							}
						}
					}
				}
				catch(Exception ex)
				{
					return -2;
				}

				if(rCodeValidSeconds[0] == 60)
				{
					// Counters at or below the last accepted one (rStepOffset plus endMinutes) are
					// skipped. This keeps an accepted or older code from matching again.
					for(long offset=searchMinutes*-1;offset<=searchMinutes;offset++)
					{
						if((elapsedMinutes + rStepOffset[0] + offset) <= (rStepOffset[0] + endMinutes))
							continue;
						// Scrambler fills digits from the secret bytes and the counter, with the
						// sub-minute slot fixed at 0 in this mode; the first six entries are
						// compared as characters.
						scrambler.scramble(rVerificationCode, elapsedMinutes + rStepOffset[0] + offset, (byte)0, digits);

						String code = "";
						for(int i = 0; i<6; i++)
						{
							code += (char)(digits[i]);
						}
						if(password.equals(code))
						{
							// Stores the current UTC+8 time as the new last-accepted time, at the
							// positions ParseSeedKeyCode reads; seconds are written as 00 because
							// codes here change once a minute.
							bsCharSets[110] = current.year/1000 + 0x30;
							bsCharSets[111] = (current.year%1000)/100 + 0x30;
							bsCharSets[114] = (current.year%100)/10 + 0x30;
							bsCharSets[115] = current.year%10 + 0x30;
							bsCharSets[118] = current.month/10 + 0x30;
							bsCharSets[119] = current.month%10 + 0x30;
							bsCharSets[87] = current.day/10 + 0x30;
							bsCharSets[88] = current.day%10 + 0x30;
							bsCharSets[106] = current.hour/10 + 0x30;
							bsCharSets[107] = current.hour%10 + 0x30;
							bsCharSets[83] = current.minute/10 + 0x30;
							bsCharSets[84] = current.minute%10 + 0x30;
							bsCharSets[122] = 0x30;
							bsCharSets[123] = 0x30;
							// Stores the drift found: rStepOffset plus offset, its size as three
							// digits at 100..102 with the sign flag at 99.
							bsCharSets[100] = (int)(Math.abs(offset+rStepOffset[0])/100L) + 0x30;
							bsCharSets[101] = (int)((Math.abs(offset+rStepOffset[0])%100L)/10L) + 0x30;
							bsCharSets[102] = (int)(Math.abs(offset+rStepOffset[0])%10L) + 0x30;
							// E.g. drift 3 and offset -50 give -47, stored as '0','4','7' with
							// '2'. A zero total also gets '2', which parses back as 0.
							if((offset+rStepOffset[0])>0)
								bsCharSets[99] = 0x31;
							else
								bsCharSets[99] = 0x32;
							// Clearing 103..105 zeroes the two digits at 104-105 read as
							// rTimeInitEnd; 386 becomes '1', the flag read as
							// rSeedV401IncludeTime.
							for(int i1 = 103; i1<106; i1++)
							{
								bsCharSets[i1] = 0x30;
							}
							bsCharSets[386] = 0x31;

							String text = seed;
							for(int i = 0; i<49; i++)
							{
								text += (char)(bsCharSets[i]);
							}
							for(int i = 0; i<319; i++)
							{
								text += (char)(bsCharSets[81+i]);
							}

							String ret = hasher.hash(text);
							for(int ii = 0; ii < 32; ii++)
							{
								bsCharSets[ii+49] = ret.charAt(ii);
							}
							return 200;
						}
					}
				}
				else if(rCodeValidSeconds[0] == 20)
				{
					// Twenty-second codes: 11 minutes around now, each with slots n = 0, 20 and
					// 40, at most 33 candidates.
					for(long k = -5;k<=5;k++)
					{
						// Unlike the 60-second loop, the last accepted minute itself is kept,
						// because its later slots may still be unused.
						if((elapsedMinutes + rStepOffset[0] + k) < (rStepOffset[0] + endMinutes))
							continue;
						for(int n=0;n<60;n+=20)
						{
							// Inside the last accepted minute, slots up to endSecond are skipped;
							// e.g. endSecond 20 leaves only n = 40.
							if((elapsedMinutes + rStepOffset[0] + k) == (rStepOffset[0] + endMinutes) && n <= endSecond)
								continue;
							scrambler.scramble(rVerificationCode, elapsedMinutes + rStepOffset[0] + k, (byte)n, digits);

							String code = "";
							for(int i = 0; i<6; i++)
							{
								code += (char)(digits[i]);
							}
							if(password.equals(code))
							{
								bsCharSets[110] = current.year/1000 + 0x30;
								bsCharSets[111] = (current.year%1000)/100 + 0x30;
								bsCharSets[114] = (current.year%100)/10 + 0x30;
								bsCharSets[115] = current.year%10 + 0x30;
								bsCharSets[118] = current.month/10 + 0x30;
								bsCharSets[119] = current.month%10 + 0x30;
								bsCharSets[87] = current.day/10 + 0x30;
								bsCharSets[88] = current.day%10 + 0x30;
								bsCharSets[106] = current.hour/10 + 0x30;
								bsCharSets[107] = current.hour%10 + 0x30;
								bsCharSets[83] = current.minute/10 + 0x30;
								bsCharSets[84] = current.minute%10 + 0x30;
								// The slot second is stored so the next call skips it through
								// endSecond.
								bsCharSets[122] = n/10 + 0x30;
								bsCharSets[123] = n%10 + 0x30;

								bsCharSets[100] = (int)(Math.abs(k+rStepOffset[0])/100L) + 0x30;
								bsCharSets[101] = (int)((Math.abs(k+rStepOffset[0])%100L)/10L) + 0x30;
								bsCharSets[102] = (int)(Math.abs(k+rStepOffset[0])%10L) + 0x30;
								if((k+rStepOffset[0])>0)
									bsCharSets[99] = 0x31;
								else
									bsCharSets[99] = 0x32;
								for(int i = 103; i<106; i++)
								{
									bsCharSets[i] = 0x30;
								}
								bsCharSets[386] = 0x31;

								String text = seed;
								for(int i = 0; i<49; i++)
								{
									text += (char)(bsCharSets[i]);
								}
								for(int i = 0; i<319; i++)
								{
									text += (char)(bsCharSets[81+i]);
								}

								String ret = hasher.hash(text);
								for(int ii = 0; ii < 32; ii++)
								{
									bsCharSets[ii+49] = ret.charAt(ii);
								}
								return 200;
							}
						}
					}
				}

				// On a miss bsCharSets is set to the unchanged record, so the caller stores
				// nothing new.
				for(int i=0; i<bsSeedKeyCode.length(); i++)
				{
					bsCharSets[i] = bsSeedKeyCode.charAt(i);
				}
				return 300;
			}
			catch(Exception ex)
			{
			}
		}
		return -2;
	}

	/**
	 * Checks a record's shape and checksum. The characters are rebuilt into s, which must hold at
	 * least 100. The type character at index 6 picks the length and hashed ranges: '3' needs 545,
	 * with the digest at 511..542. '4' needs 489 and '7' needs 400, both with the digest at 49..80
	 * over 0..48 and 81 to the end. Returns 1 on a match, otherwise -1; a null seedCode throws.
	 */
	public final int ValidateRegistrationCode(String seedCode)
	{
		int length = seedCode.length();
		String s = "";
		for (int i = 0; i < length; i++)
		{
			if (seedCode.substring(i)!=" ")
			{
				s+=seedCode.substring(i, i + 1);
			}
		}
		length = s.length();
		if (length < 100)
		{
			return -1;
		}
		Hasher hasher = new Hasher();
		String ret = "";
		if(s.substring(6, 7).equals("3"))
		{
			if (length != 545)
			{
				return -1;
			}
			ret = seed;
			ret += s.substring(0, 510);
			ret = hasher.hash(ret + s.substring(543, 545));
			if (!s.substring(511, 543).equals(ret))
			{
				return -1;
			}
			return 1;
		}
		else if(s.substring(6, 7).equals("4"))
		{
			if (length != 489)
			{
				return -1;
			}
			ret = seed;
			ret += s.substring(0, 49);
			ret = hasher.hash(ret + s.substring(81, 489));
			if (!s.substring(49, 81).equals(ret))
			{
				return -1;
			}
			return 1;
		}
		else if(s.substring(6, 7).equals("7"))
		{
			if (length != 400)
			{
				return -1;
			}
			ret = seed;
			ret += s.substring(0, 49);
			ret = hasher.hash(ret + s.substring(81, 400));
			if (!s.substring(49, 81).equals(ret))
			{
				return -1;
			}
			return 1;
		}
		else
			return -1;
	}

	/**
	 * Alternative checker that first copies the record into bsCharSets, which must be at least as
	 * long, so a rejection leaves the original record there. Types '3' and '4' need an 8-character
	 * password, then return -2 and -3. Type '7' needs 6 characters and is searched. Any other type
	 * returns -2 if the password is longer than 8, otherwise -3.
	 */
	public final int CheckPassword(String bsSeedKeyCode, String password, int reserved1, String reserved2, int[] bsCharSets, int reserved3)
	{
		for (int i = 0; i < bsSeedKeyCode.length(); i++)
		{
			bsCharSets[i] = bsSeedKeyCode.charAt(i);
		}
		if (ValidateRegistrationCode(bsSeedKeyCode) != 1)
			return -1;
		if (bsSeedKeyCode.charAt(6) != '3' && bsSeedKeyCode.charAt(6) != '4')
		{
			if (bsSeedKeyCode.charAt(6) == '7' && password.length() != 6)
				return 300;
		}
		else if (password.length() != 8)
		{
			return 300;
		}
		if (password.length() > 8)
			return -2;
		if (bsSeedKeyCode.charAt(6) == '3')
			return -2;
		if (bsSeedKeyCode.charAt(6) == '4')
			return -3;
		if (bsSeedKeyCode.charAt(6) == '7')
		{
			DateTime[] pInit = new DateTime[1];
			DateTime[] pEnd = new DateTime[1];
			pInit[0] = new DateTime();
			pEnd[0] = new DateTime();
			Hasher hasher = new Hasher();
			Scrambler scrambler = new Scrambler();
			byte[] rVerificationCode = new byte[200];
			int[] rStepOffset = new int[1];
			int[] rTimeInitEnd = new int[1];
			byte[] rSeedNumHourColumnPosition = new byte[1];
			byte[] rSeedV401IncludeTime = new byte[1];
			byte[] rSeedV401VerificationCode2 = new byte[7];
			int[] rCodeValidSeconds = new int[1];
			int[] rKeyCodeLength = new int[1];
			byte[] rKeyValidSeconds = new byte[1];
			byte[] digits = new byte[10];
			if (ValidateRegistrationCode(bsSeedKeyCode) != 1)
				return -1;
			if (!bsCharSets.equals(""))
			{
				if (password.length() != 6)
					return 300;
				// There is no try block here, so an exception from parsing or scrambling reaches
				// the caller instead of becoming -2.
				DateTime current = GetCurrentDate();
				ParseSeedKeyCode(bsSeedKeyCode, rVerificationCode, pInit, pEnd, rStepOffset, rTimeInitEnd,
						rSeedNumHourColumnPosition, rSeedV401IncludeTime, rSeedV401VerificationCode2, rCodeValidSeconds,
						rKeyCodeLength, rKeyValidSeconds);
				SimpleDateFormat simple=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ParsePosition pos=new ParsePosition(0);
				ParsePosition pos1=new ParsePosition(0);
				ParsePosition pos2=new ParsePosition(0);
				Date dtInit = simple.parse(pInit[0].Format(),pos);
				Date dtEnd = simple.parse(pEnd[0].Format(),pos1);
				long elapsedSeconds = simple.parse(GetCurrentDate().Format(),pos2).getTime()/1000L - dtInit.getTime()/1000L;
				long endSeconds = dtEnd.getTime()/1000L - dtInit.getTime()/1000L;
				int endSecond = (int)endSeconds % 60;
				long elapsedMinutes = elapsedSeconds/60L;
				long endMinutes = endSeconds/60L;
				if(rCodeValidSeconds[0] == 60)
				{
					// The window is always 360 minutes each way, whatever the time since the last
					// acceptance, and there is no fixed-code step.
					for(long offset=-360L;offset<=360L;offset++)
					{
						if((rStepOffset[0] + elapsedMinutes + offset) <= (rStepOffset[0] + endMinutes))
							continue;
						scrambler.scramble(rVerificationCode, rStepOffset[0] + elapsedMinutes + offset, (byte)0, digits);

						String code = "";
						for(int i = 0; i<6; i++)
						{
							code += (char)(digits[i]);
						}
						if(password.equals(code))
						{
							bsCharSets[110] = current.year/1000 + 0x30;
							bsCharSets[111] = (current.year%1000)/100 + 0x30;
							bsCharSets[114] = (current.year%100)/10 + 0x30;
							bsCharSets[115] = current.year%10 + 0x30;
							bsCharSets[118] = current.month/10 + 0x30;
							bsCharSets[119] = current.month%10 + 0x30;
							bsCharSets[87] = current.day/10 + 0x30;
							bsCharSets[88] = current.day%10 + 0x30;
							bsCharSets[106] = current.hour/10 + 0x30;
							bsCharSets[107] = current.hour%10 + 0x30;
							bsCharSets[83] = current.minute/10 + 0x30;
							bsCharSets[84] = current.minute%10 + 0x30;
							bsCharSets[122] = 0x30;
							bsCharSets[123] = 0x30;
							// Same write-back as Generate's 60-second path, so a record accepted
							// here passes ValidateRegistrationCode and is read the same way by
							// either checker.
							bsCharSets[100] = (int)(Math.abs(rStepOffset[0]+offset)/100L) + 0x30;
							bsCharSets[101] = (int)((Math.abs(rStepOffset[0]+offset)%100L)/10L) + 0x30;
							bsCharSets[102] = (int)(Math.abs(rStepOffset[0]+offset)%10L) + 0x30;
							if((offset+rStepOffset[0])>0)
								bsCharSets[99] = 0x31;
							else
								bsCharSets[99] = 0x32;
							for(int i1 = 103; i1<106; i1++)
							{
								bsCharSets[i1] = 0x30;
							}
							bsCharSets[386] = 0x31;

							String text = seed;
							for(int i = 0; i<49; i++)
							{
								text += (char)(bsCharSets[i]);
							}
							for(int i = 0; i<319; i++)
							{
								text += (char)(bsCharSets[81+i]);
							}

							String ret = hasher.hash(text);
							for(int ii = 0; ii < 32; ii++)
							{
								bsCharSets[ii+49] = ret.charAt(ii);
							}
							return 200;
						}
					}
				}
				else if(rCodeValidSeconds[0] == 20)
				{
					for(long k = -5;k<=5;k++)
					{
						if((rStepOffset[0] + elapsedMinutes + k) < (rStepOffset[0] + endMinutes))
							continue;
						for(int n=0;n<60;n+=20)
						{
							if((rStepOffset[0] + elapsedMinutes + k) == (rStepOffset[0] + endMinutes) && n <= endSecond)
								continue;
							scrambler.scramble(rVerificationCode, elapsedMinutes + rStepOffset[0] + k, (byte)n, digits);

							String code = "";
							for(int i = 0; i<6; i++)
							{
								code += (char)(digits[i]);
							}
							if(password.equals(code))
							{
								bsCharSets[110] = current.year/1000 + 0x30;
								bsCharSets[111] = (current.year%1000)/100 + 0x30;
								bsCharSets[114] = (current.year%100)/10 + 0x30;
								bsCharSets[115] = current.year%10 + 0x30;
								bsCharSets[118] = current.month/10 + 0x30;
								bsCharSets[119] = current.month%10 + 0x30;
								bsCharSets[87] = current.day/10 + 0x30;
								bsCharSets[88] = current.day%10 + 0x30;
								bsCharSets[106] = current.hour/10 + 0x30;
								bsCharSets[107] = current.hour%10 + 0x30;
								bsCharSets[83] = current.minute/10 + 0x30;
								bsCharSets[84] = current.minute%10 + 0x30;
								bsCharSets[122] = n/10 + 0x30;
								bsCharSets[123] = n%10 + 0x30;

								bsCharSets[100] = (int)(Math.abs(rStepOffset[0]+k)/100L) + 0x30;
								bsCharSets[101] = (int)((Math.abs(rStepOffset[0]+k)%100L)/10L) + 0x30;
								bsCharSets[102] = (int)(Math.abs(rStepOffset[0]+k)%10L) + 0x30;
								if((k+rStepOffset[0])>0)
									bsCharSets[99] = 0x31;
								else
									bsCharSets[99] = 0x32;
								for(int i = 103; i<106; i++)
								{
									bsCharSets[i] = 0x30;
								}
								bsCharSets[386] = 0x31;

								String text = seed;
								for(int i = 0; i<49; i++)
								{
									text += (char)(bsCharSets[i]);
								}
								for(int i = 0; i<319; i++)
								{
									text += (char)(bsCharSets[81+i]);
								}

								String ret = hasher.hash(text);
								for(int ii = 0; ii < 32; ii++)
								{
									bsCharSets[ii+49] = ret.charAt(ii);
								}
								return 200;
							}
						}
					}
				}

				// No match: the unchanged record goes back to the caller with 300.
				for(int i=0; i<bsSeedKeyCode.length(); i++)
				{
					bsCharSets[i] = bsSeedKeyCode.charAt(i);
				}
				return 300;
			}
			return -2;
		}
		return -3;
	}

	/**
	 * Copies the record into bsCharSets before any check, so even on -1 the array holds the input.
	 * Type '7' with a six-character password goes to Generate. Type '4' with 8 characters gives
	 * -2. Type '3' with 8 characters, or any other type with at most 8, gives 300, and more than 8
	 * gives -2.
	 */
	public final int VerifyPassword(String bsSeedKeyCode, String password, int[] bsCharSets, int reserved)
	{
		int valid = ValidateRegistrationCode(bsSeedKeyCode);
		for (int i = 0; i < bsSeedKeyCode.length(); i++)
		{
			bsCharSets[i] = bsSeedKeyCode.charAt(i);
		}
		if (valid != 1)
			return -1;
		if (bsSeedKeyCode.charAt(6) != '3' && bsSeedKeyCode.charAt(6) != '4')
		{
			if (bsSeedKeyCode.charAt(6) == '7' && password.length() != 6)
				return 300;
		}
		else if (password.length() != 8)
		{
			return 300;
		}
		if (password.length() > 8)
			return -2;
		if (bsSeedKeyCode.charAt(6) == '4')
			return -2;
		if (bsSeedKeyCode.charAt(6) == '7')
			return Generate(bsSeedKeyCode, password, bsCharSets, 600);
		return 300;
	}
}
