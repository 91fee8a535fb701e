/*
 * Starts a live NetworkManager listener and a local echoing receiver once, and then runs ordered
 * tests that send framed packets through the framework over SSL. They check that clients without a
 * certificate are refused, that calls reach the receiver and come back with their header intact,
 * that an unreachable receiver's WWN becomes stale and is skipped, and that a type 1 request stops
 * the listener.
 */
package Framework.Network;

import static org.junit.Assert.*;

import Framework.ClientManagers.ClientManager;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

//continueListen is never set back, so the shutdown test runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameworkServerTest
{
	private static NetworkManager manager;
	private static Thread listener;
	private static int receiverPort;

	@BeforeClass
	public static void start() throws Exception
	{
		manager = new NetworkManager();
		listener = new Thread(manager::startListen);
		listener.start();
		receiverPort = startReceiver();
	}

	//the test's receiver answers each packet with data of its own
	private static int startReceiver() throws IOException
	{
		// Port 0 lets the system pick a free port, which the tests use as the receiver's address.
		ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(0);
		Thread receiver = new Thread(() -> {
			while(true){
				try(Socket socket = server.accept()){
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Serves one connection until a read or write fails, for example at end of
					// stream, and then the outer loop accepts the next one. The thread is a
					// daemon, so it never keeps the JVM running.
					while(true){
						NetworkPacket packet = NetworkManager.readNetworkPacketFromInputStream(in);
						packet.setDatabuffer(("reply to " + new String(packet.getDatabuffer())).getBytes());
						socket.getOutputStream().write(packet.getByteArray());
					}
				}catch(IOException e){
				}
			}
		});
		receiver.setDaemon(true);
		receiver.start();
		return server.getLocalPort();
	}

	private static byte[] packet(int type, int port, String wwn, String data)
	{
		byte[] header = new byte[NetworkPacket.HEADER_LENGTH];
		NetworkToJavaConverter.intToByteArray(type, header);
		header[4] = 127;
		header[7] = 1;
		NetworkToJavaConverter.intToByteArray(port, header, 8);
		System.arraycopy(wwn.getBytes(), 0, header, 12, wwn.length());
		header[50] = 42;
		NetworkPacket packet = new NetworkPacket(header, null);
		packet.setDatabuffer(data.getBytes());
		return packet.getByteArray();
	}

	private static Socket connect(SocketFactory factory) throws Exception
	{
		// Tries up to 51 times, 100 ms apart, because the listener thread may not have bound its
		// port yet. The 5 s read timeout turns a missing answer into a failure instead of a hang.
		for(int i = 0; ; i++){
			try{
				Socket socket = factory.createSocket("localhost", NetworkManager.getPort());
				socket.setSoTimeout(5000);
				return socket;
			}catch(ConnectException e){
				if(i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static NetworkPacket call(Socket client, byte[] packet) throws IOException
	{
		client.getOutputStream().write(packet);
		return NetworkManager.readNetworkPacketFromInputStream(new DataInputStream(client.getInputStream()));
	}

	@Test
	public void test1ListensWithClientCertificatesRequired() throws Exception
	{
		SSLContext noKey = SSLContext.getInstance("TLS");
		noKey.init(null, null, null);
		// A context with no key managers presents no client certificate, so the exchange must fail
		// with an IOException. fail() throws an AssertionError, which this catch does not catch.
		try(Socket client = connect(noKey.getSocketFactory())){
			call(client, packet(2, receiverPort, "receiver", "call"));
			fail("a client without certificate was answered");
		}catch(IOException expected){
		}

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try{
			// While the first listener runs, a second startListen is expected to print the failure
			// message and return.
			manager.startListen();
		}finally{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Framework: Failed to open server socket exiting......"));
	}

	@Test
	public void test2ForwardsPacketsToReceiver() throws Exception
	{
		try(Socket client = connect(SSLSocketFactory.getDefault())){
			for(int i = 0; i < 3; i++){
				byte[] sent = packet(2, receiverPort, "receiver", "call " + i);
				NetworkPacket answer = call(client, sent);
				assertEquals("reply to call " + i, new String(answer.getDatabuffer()));
				// Compares the first 56 bytes, which is the whole header except the data size
				// field. That field differs because "reply to call 0" is 15 bytes, while "call 0"
				// was 6.
				assertArrayEquals(Arrays.copyOf(sent, NetworkPacket.DATABUFFER_SIZE), Arrays.copyOf(answer.getByteArray(), NetworkPacket.DATABUFFER_SIZE));
			}
		}
	}

	@Test
	public void test3ReceiverDownIsUnregistered() throws Exception
	{
		try(Socket client = connect(SSLSocketFactory.getDefault())){
			// Nothing listens on this port, so delivery fails. The test expects framework error 1
			// at offset 36 and the WWN "down" to be marked stale.
			NetworkPacket answer = call(client, packet(2, NetworkManager.getAFreePort(), "down", "lost"));
			assertEquals(1, NetworkToJavaConverter.byteArrayToInt(answer.getByteArray(), 36));
			assertTrue(ClientManager.isStaleClient("down"));

			// The same WWN, now aimed at the working receiver, comes back with error 0 and its
			// data unchanged, which shows the call was not forwarded.
			answer = call(client, packet(2, receiverPort, "down", "not forwarded"));
			assertEquals(0, NetworkToJavaConverter.byteArrayToInt(answer.getByteArray(), 36));
			assertEquals("not forwarded", new String(answer.getDatabuffer()));
		}
	}

	@Test
	public void test4ShutdownRequestEndsListener() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try(Socket client = connect(SSLSocketFactory.getDefault())){
			call(client, packet(2, receiverPort, "receiver", "call"));
			// After a type 1 request the framework is expected to close this connection, so the
			// next read returns end of stream.
			client.getOutputStream().write(packet(1, 0, "", ""));
			assertEquals(-1, client.getInputStream().read());
			//no other connection comes
			listener.join(5000);
		}finally{
			System.setOut(out);
		}
		assertFalse(listener.isAlive());
		assertTrue(printed.toString().contains("PluginManager: stopping plugins"));
	}
}
