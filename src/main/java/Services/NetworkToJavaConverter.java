package Services;

import java.nio.ByteBuffer;

//Converts 4-byte ints between network (big-endian) byte order and Java ints.
public class NetworkToJavaConverter
{
	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return ByteBuffer.wrap(b).getInt(offset);
	}

	public static void intToByteArray(int i, byte[] b)
	{
		intToByteArray(i, b, 0);
	}

	public static void intToByteArray(int i, byte[] b, int offset)
	{
		ByteBuffer.wrap(b).putInt(offset, i);
	}
}
