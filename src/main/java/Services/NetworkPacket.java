package Services;

import java.nio.charset.StandardCharsets;

//A packet as it crosses the network: a 60-byte header, then the data buffer.
//Header: 0 request type, 4 receiver IPv4 address, 8 receiver port, 12..35 receiver WWN,
//36 framework error, 40..55 sent back unchanged, 56 data buffer size. All ints big-endian.
public class NetworkPacket
{
	public static final int HEADER_LENGTH = 60;
	public static final int WWN_LENGTH = 24;

	private static final int RECEIVER_IP = 4;
	private static final int RECEIVER_PORT = 8;
	private static final int RECEIVER_WWN = 12;
	private static final int FRAMEWORK_ERROR = 36;
	public static final int DATABUFFER_SIZE = 56;

	private byte[] header;
	private byte[] databuffer;

	public NetworkPacket(byte[] header, byte[] data)
	{
		this.header = header;
		this.databuffer = data;
	}

	public int getRequestType()
	{
		return NetworkToJavaConverter.byteArrayToInt(header);
	}

	public String getReceiverIPAsString()
	{
		return (header[RECEIVER_IP] & 0xff) + "." + (header[RECEIVER_IP + 1] & 0xff) + "."
			+ (header[RECEIVER_IP + 2] & 0xff) + "." + (header[RECEIVER_IP + 3] & 0xff);
	}

	public int getReceiverPort()
	{
		return NetworkToJavaConverter.byteArrayToInt(header, RECEIVER_PORT);
	}

	public String getReceiverWWN()
	{
		return convertByteArrayToWWNString(header, RECEIVER_WWN);
	}

	public void setFrameworkError(int error)
	{
		NetworkToJavaConverter.intToByteArray(error, header, FRAMEWORK_ERROR);
	}

	public byte[] getDatabuffer()
	{
		return databuffer;
	}

	public void setDatabuffer(byte[] data)
	{
		databuffer = data;
		NetworkToJavaConverter.intToByteArray(data == null ? 0 : data.length, header, DATABUFFER_SIZE);
	}

	public byte[] getByteArray()
	{
		int length = databuffer == null ? 0 : databuffer.length;
		byte[] b = new byte[HEADER_LENGTH + length];
		System.arraycopy(header, 0, b, 0, HEADER_LENGTH);
		if(length != 0){
			System.arraycopy(databuffer, 0, b, HEADER_LENGTH, length);
		}
		return b;
	}

	//the WWN's text is NUL-padded to 24 bytes
	public static String convertByteArrayToWWNString(byte[] b, int offset)
	{
		int length = 0;
		while(length < WWN_LENGTH && b[offset + length] != 0){
			length++;
		}
		return new String(b, offset, length, StandardCharsets.US_ASCII);
	}
}
