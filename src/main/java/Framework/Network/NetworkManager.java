/*
 * Runs the framework's TLS listener on a fixed port and hands each accepted connection to a pooled
 * Worker thread. It also forwards a packet to another node over a cached TLS socket and waits for
 * the reply. startListen fills reservedWorkers and then loops on accept. For each connection it
 * moves a worker from reservedWorkers to activeWorkers, and the worker moves itself back when it
 * is done. Clearing continueListen, which Worker.stopRun does, ends the accept loop and shuts down
 * the plugins, the server socket and the workers. Packets are framed as a fixed header followed by
 * a data buffer whose length the header gives.
 */
package Framework.Network;

import Framework.ClientManagers.ClientManager;
import Framework.PluginManagers.PluginManager;

import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class NetworkManager{


	private static final int PORT_TO_LISTEN = 3071;


	/**
	 * Number of workers started up front; Worker also uses it as the cap on the idle pool, so
	 * extra workers made under load end after one connection.
	 */
	protected final static int NUM_WORKERS = 10;

	private static String keystore = "vivaldikeys";
    private static char[] keystorepass = "<KEYSTORE_PASSWORD>".toCharArray();
    private static char[] keypassword = "<KEY_PASSWORD>".toCharArray();

	/**
	 * Volatile because worker threads and the accept loop read it while a worker clears it in
	 * stopRun; it is never set back to true.
	 */
	protected static volatile boolean continueListen = true;

	/**
	 * Idle workers waiting for a socket; its monitor also guards activeWorkers, so every change to
	 * either list happens inside synchronized (reservedWorkers).
	 */
	protected static ArrayList reservedWorkers = new ArrayList();
	protected static ArrayList activeWorkers = new ArrayList();
	   
	private static final int SEARCH_PORT_START = 49257;
	private static final int MAX_TRY_LOOP = 800;

	/**
	 * Created and started by the constructor; stopIPAddressCheckerThread dereferences it, so a
	 * NetworkManager must have been constructed first.
	 */
	private static Thread m_ipAddressCheckerThread = null;

	/**
	 * Static so that Worker.stopRun can close it, which makes a blocked accept throw and lets the
	 * listen loop reach its shutdown branch.
	 */
	protected static ServerSocket server;
	
	public NetworkManager()
	{
		m_ipAddressCheckerThread = new Thread(new IPAddressChecker(),"IPAddressChecker.");
		m_ipAddressCheckerThread.start();

	}
	public static void main(String[] args){
		new NetworkManager().startListen();
		System.exit(0);
	}
	public static void stopIPAddressCheckerThread(){
		if(m_ipAddressCheckerThread.isAlive()){
			m_ipAddressCheckerThread.interrupt();
		}
	}

	/**
	 * Probes upward by binding and at once closing a ServerSocket, and returns the first port that
	 * binds. Trace: the first attempt is 49258; after 801 failures tryLoop reaches 801, the loop
	 * ends and 0 is returned, so the ports tried run from 49258 to 50058.
	 */
	public static int getAFreePort(){
		ServerSocket newServer;
		int tryLoop = 0;
		int port = NetworkManager.SEARCH_PORT_START;
		while(tryLoop <= NetworkManager.MAX_TRY_LOOP){
			try{
				port++;
				newServer = new ServerSocket(port);
				newServer.close();
				break;
			}catch(IOException exp){
				tryLoop++;
				continue;
			}
		}
		if(tryLoop > NetworkManager.MAX_TRY_LOOP){
			return 0;
		}else{
			return port;
		}
	}

	public void startListen(){


		// If the TLS server socket cannot be opened, plugins are stopped and the method returns
		// before any worker starts, so main then exits.
		try{
			server = getServer();
		}catch(Exception e){
			System.out.println("Framework: Failed to open server socket exiting......");

			PluginManager.StopPlugins();
			return;
		}

		
		Worker worker;

		synchronized (reservedWorkers){
		for(int i =0; i< NUM_WORKERS;i++){
			worker = new Worker();	
			new Thread(worker,"worker #" + i).start();
			reservedWorkers.add(worker);
		}

		}
		while(continueListen){
			SSLSocket socket = null;
				try{
					// getSession() makes the TLS handshake, with its required client certificate,
					// complete here; a connection whose session is not valid is dropped before any
					// worker sees it.
					socket = (SSLSocket)server.accept();
					if (!socket.getSession().isValid()){
						socket.close();
						continue;
					}
				}catch(Exception e){
					// Once continueListen is false, the closed server makes accept throw; the
					// error is not printed and socket stays null, so control falls through to the
					// shutdown block.
					if(continueListen){
						e.printStackTrace();
						continue;
					}
				}
			
			worker = null;
			if(socket != null){
			synchronized (reservedWorkers){
			// With the pool empty, an extra worker is made with its socket already set, so its run
			// loop skips wait; it is not put in activeWorkers, so shutdown does not close its
			// socket.
			if (reservedWorkers.isEmpty()){
				worker = new Worker();
				worker.setSocket(socket);
				new Thread(worker, "additional worker").start();
			}
			else{
				// Moved to activeWorkers before setSocket, so the shutdown block can find it while
				// it is serving.
				worker = (Worker) reservedWorkers.remove(0);
				activeWorkers.add(worker);
				worker.setSocket(socket);
			}
			}
			}
			// Shutdown path, reached after a worker's stopRun cleared the flag: stop plugins,
			// close the listener, notify idle workers so their run returns, and close the sockets
			// of busy ones.
			if(!continueListen){
				PluginManager.StopPlugins();
				try{
					server.close();
				}catch(IOException e1){
				}

				synchronized (reservedWorkers){

					for(int i =0; i< reservedWorkers.size();i++){

						worker  = (Worker)reservedWorkers.get(i);
						try{
							worker.stopRun();
						}catch(Exception e2)
						{

						}
					}

					for(int i = 0; i< activeWorkers.size(); i++)
					{
						worker  = (Worker)activeWorkers.get(i);
						worker.closeSocket();
					}

				}

			}

		}//end of while



	}
	
	/**
	 * Uses the default SSLServerSocketFactory, so key material comes from the JVM's default SSL
	 * configuration; clients must present a certificate, and this side acts as TLS server.
	 */
	private static ServerSocket getServer() throws Exception {
		SSLServerSocketFactory sslssf = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		SSLServerSocket sslserverSocket = (SSLServerSocket)sslssf.createServerSocket( PORT_TO_LISTEN );
		sslserverSocket.setNeedClientAuth( true );
		sslserverSocket.setUseClientMode( false );

		return sslserverSocket;
    }

	public static int getPort()
	{
		return PORT_TO_LISTEN;
	}


	/**
	 * Nothing is sent, and the packet is left unchanged, when ClientManager reports the receiver's
	 * WWN as stale; otherwise the reply's data buffer replaces the packet's.
	 */
	public static void forwardCallToDestination(NetworkPacket packet) throws VivaldiFrameworkProtocolErrorException {
		int retry;
		// Allows one retry. The first failure takes retries to 0, drops the cached socket and
		// loops. The second takes it to -1, unregisters the receiver's WWN and throws
		// VivaldiFrameworkProtocolErrorException.
		int retries = 1;
		String receiverip = null;
		int receiverport = 0;
		String wwn = "";
		do {
			try{
				retry = 0;
				receiverip = packet.getReceiverIPAsString();
				receiverport = packet.getReceiverPort();
				wwn=packet.getReceiverWWN();

				if (!ClientManager.isStaleClient(wwn))
				{
					SocketData socketData = CachedSSLSocketFactory.createSocket(receiverip,receiverport);
					DataInputStream in = socketData.getInputStream();
					byte[] params = packet.getByteArray( );
					BufferedOutputStream bout = socketData.getOutputStream();
					bout.write(params);
					bout.flush();
					packet.setDatabuffer(NetworkManager.readNetworkPacketFromInputStream(in).getDatabuffer());
					// The socket goes back to the cache only after a full reply has been read; on
					// any failure it is removed instead.
					CachedSSLSocketFactory.returnSocket(socketData,receiverip,receiverport);
				}

			}catch (Exception e)    {
				if (--retries < 0){
					System.out.println("NM : forwardCallToDestination() : Socket connection to " + receiverip + ":" + receiverport+ " failed  on retry");
					System.out.println("NM : forwardCallToDestination() : Unregister " + wwn + " from client's hash");
					ClientManager.handleUnRegisterClient(wwn);
					throw new VivaldiFrameworkProtocolErrorException();
				}
				retry = 1; 
				System.out.println("Socket connection to " + receiverip + "failed, try again\n");
				CachedSSLSocketFactory.removeSocketCache(receiverip,receiverport);
			}
		} while (retry != 0);
	}

	/**
	 * Reads the fixed-length header fully and takes the data length from it at DATABUFFER_SIZE. A
	 * negative length is rejected with IOException, and zero gives a packet with a null data
	 * buffer.
	 */
	public static NetworkPacket readNetworkPacketFromInputStream(DataInputStream in) throws IOException
	{
		byte[] header = new byte[NetworkPacket.HEADER_LENGTH];
		in.readFully(header);
		int databufsize = NetworkToJavaConverter.byteArrayToInt(header,NetworkPacket.DATABUFFER_SIZE);
		byte[] databuffer;
		if(databufsize < 0){
			throw new IOException("Invalid data buffer size: " + databufsize);
		}
		if(databufsize != 0){
			databuffer = readDataBuffer(in, databufsize);
		}
		else databuffer = null;

		return new NetworkPacket(header,databuffer);

	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so memory grows only with bytes that
	 * actually arrive, not with the size the header claims. For 20000, reads ask for 8192, 8192,
	 * then 3616, or less if a read returns short. End of stream before that throws EOFException.
	 */
	private static byte[] readDataBuffer(DataInputStream in, int length) throws IOException
	{
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			int bytesRead = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (bytesRead < 0) throw new EOFException();
			out.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}


}//end of class
