package com.telteno.core;

public class SntpClient
{
	Ntp ntp = null;

	public SntpClient(Ntp ntp)
	{
		this.ntp = ntp;
	}
	
	private static long readUInt32(byte[] buffer, int offset)
	{
		long b0 = buffer[offset];
		long b1 = buffer[offset+1];
		long b2 = buffer[offset+2];
		long b3 = buffer[offset+3];

		// Maps a signed byte to 0..255, e.g. (byte)0xF0 = -16 becomes 240.
		b0 = (b0 & 0x80) == 0x80 ? (b0 & 0x7f) + 0x80 : b0;
		b1 = (b1 & 0x80) == 0x80 ? (b1 & 0x7f) + 0x80 : b1;
		b2 = (b2 & 0x80) == 0x80 ? (b2 & 0x7f) + 0x80 : b2;
		b3 = (b3 & 0x80) == 0x80 ? (b3 & 0x7f) + 0x80 : b3;

		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	// Converts an NTP timestamp (seconds since 1900 and a 32-bit fraction) to milliseconds since 1970.
	static long readTimestampMillis(byte[] buffer, int offset)
	{
		long seconds = readUInt32(buffer, offset);
		long fraction = readUInt32(buffer, offset + 4);

		// 2208988800 seconds lie between 1900 and 1970; a fraction of 0x80000000 adds 500 ms.
		return (seconds - 2208988800L) * 1000L + 1000 * fraction / 0x100000000L;
	}
}
