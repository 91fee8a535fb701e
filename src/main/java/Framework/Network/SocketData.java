/*
 * Wraps one connected socket with a DataInputStream and a buffered output stream, both made once,
 * so every user of the pooled connection shares the same streams.
 */
package Framework.Network;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

//A connection to a receiver with its streams, kept by CachedSSLSocketFactory.
public class SocketData
{
	private Socket socket;
	private DataInputStream in;
	private BufferedOutputStream out;

	public SocketData(Socket socket) throws IOException
	{
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		// Output is buffered, so written bytes go out only when flushed.
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	public DataInputStream getInputStream()
	{
		return in;
	}

	public BufferedOutputStream getOutputStream()
	{
		return out;
	}

	void close()
	{
		try{
			socket.close();
		}catch(IOException e){
		}
	}
}
