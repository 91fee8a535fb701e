/*
 * Holds a client's or plugin's identity (version numbers, listen port, WWN, version text and
 * description) and maps it to and from a fixed 512-byte record. The default constructor fills in
 * this application's own values, and the byte-array constructor decodes a record taken from a
 * larger buffer.
 */
package RalviNex;

import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

public class ClientInfo{

    public static final int MAJOR_NUMBER = 1;
    public static final int MINOR_NUMBER = 0;
    public static final int LISTEN_PORT = 0;
	public static final int CLIENTINFO_LENGTH = 512;

    private int MajorNumber;
    private int MinorNumber;
    private int listenPort;
               
    
    private String WWN;
	//Version and description of plugin or client's application.
    private String version;
    private String description;

    public ClientInfo()
	{
		WWN = null;
        MajorNumber = MAJOR_NUMBER;
		MinorNumber = MINOR_NUMBER;
		listenPort = LISTEN_PORT;
		
		version = "2.47";
		description = "RalviNex:: Core Application Kernel Engine";
    }
    
    /**
     * Copies exactly CLIENTINFO_LENGTH bytes starting at offset, so b must hold at least offset +
     * 512 bytes or System.arraycopy throws IndexOutOfBoundsException.
     */
    public ClientInfo(byte[] b,int offset)
    {
		
        byte[] temp = new byte[ClientInfo.CLIENTINFO_LENGTH];
		System.arraycopy(b,offset,temp,0,ClientInfo.CLIENTINFO_LENGTH);
        createInfo(temp);
    }


    public int getMajorNumber()
    {
        return MajorNumber;
    }

    public void setMajorNumber(int i)
    {
        MajorNumber = i;
    }


    public int getMinorNumber()
    {
        return MinorNumber;
    }

  public void setMinorNumber(int i)
    {
        MinorNumber = i;
    }

	 public void setWWN(String s)
    {
        WWN = s;
    }
  
  public int getListenPort()
    {
        return listenPort;
    }

  public void setListenPort(int i)
    {
        listenPort = i;
    }
  
	public String getDescription()
	{
		return (this.description);
	}
	public String getVersion()
	{
		return (this.version);
	}

	/**
	 * Decodes exactly length bytes with the platform default charset, so zero padding in a
	 * fixed-width field stays in the string.
	 */
	public void setVersion(byte[] buf, int offset,int length)
	{
		this.version = new String(buf,offset, length);
	}

    public void setDescription(byte[] buf, int offset,int length)
        {
                this.description = new String(buf,offset, length);
        }

public String getWWN()
{
	return (WWN);
}

    /**
     * Lays out major at 0, minor at 4, version text at 8 cut to 32 bytes, listenPort at 40, and
     * description at 44 cut to 256 bytes. All other bytes stay zero, and the WWN is not written.
     * For version 2.47, only bytes 8 to 11 of the 32-byte field are set.
     */
    public byte[] getBytes()
    {
        byte[] b = new byte[ClientInfo.CLIENTINFO_LENGTH];
        int offset = 0;

        NetworkToJavaConverter.intToByteArray(MajorNumber , b);
        offset += 4;
        NetworkToJavaConverter.intToByteArray(MinorNumber , b ,offset);
        offset += 4;
        byte[] buf = version.getBytes();

		System.arraycopy(buf,0,b,offset, (buf.length >= 32  ? 32 : buf.length) );
        offset += 32;

		NetworkToJavaConverter.intToByteArray(listenPort, b , offset);
		offset += 4;
        buf = description.getBytes();

        System.arraycopy(buf,0,b,offset, (buf.length >= 256  ? 256 : buf.length) );
        return b;
    }

    /**
     * Reads major at 0, minor at 4, listen port at 8, the WWN starting at 12, the version as the
     * 32 bytes at 36 and the description as the 256 bytes at 68.
     */
    private void createInfo(byte[] b)
    {
        setMajorNumber(NetworkToJavaConverter.byteArrayToInt(b,0)); 
        setMinorNumber(NetworkToJavaConverter.byteArrayToInt(b,4));
        setListenPort(NetworkToJavaConverter.byteArrayToInt(b,8));
        setWWN(NetworkPacket.convertByteArrayToWWNString(b,12));


        setVersion(b,36,32);
        setDescription(b,68,256);
    }

}
