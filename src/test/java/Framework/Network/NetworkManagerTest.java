/*
 * Checks NetworkManager's packet reader and port search, and ClientInfo's byte layouts, with no
 * network peer involved.
 */
package Framework.Network;

import static org.junit.Assert.*;

import RalviNex.ClientInfo;
import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class NetworkManagerTest
{
	@Test(expected = IOException.class)
	public void negativeDataSizeIsRefused() throws IOException
	{
		byte[] header = new byte[NetworkPacket.HEADER_LENGTH];
		// A data size of -1 in an otherwise empty header must be refused with an IOException.
		NetworkToJavaConverter.intToByteArray(-1, header, NetworkPacket.DATABUFFER_SIZE);
		NetworkManager.readNetworkPacketFromInputStream(new DataInputStream(new ByteArrayInputStream(header)));
	}

	@Test
	public void getAFreePortSkipsTakenPort() throws IOException
	{
		int port = NetworkManager.getAFreePort();
		// Keeping the first free port bound forces the search past it, so the next result must be
		// higher.
		try(ServerSocket taken = new ServerSocket(port)){
			assertTrue(NetworkManager.getAFreePort() > port);
		}
	}

	@Test
	public void clientInfoReadsClientsBytesAndWritesFrameworksOwn()
	{
		// The record starts at offset 7 to show that the offset is honoured. Major is at 7, minor
		// at 11, listen port at 15, a 24-byte WWN at 19, a 32-byte version at 43 and the
		// description at 75.
		byte[] b = new byte[7 + ClientInfo.CLIENTINFO_LENGTH];
		NetworkToJavaConverter.intToByteArray(2, b, 7);
		NetworkToJavaConverter.intToByteArray(3, b, 11);
		NetworkToJavaConverter.intToByteArray(4711, b, 15);
		System.arraycopy("client-wwn".getBytes(), 0, b, 19, 10);
		System.arraycopy("1.5".getBytes(), 0, b, 43, 3);
		System.arraycopy("a client".getBytes(), 0, b, 75, 8);
		ClientInfo client = new ClientInfo(b, 7);
		assertEquals(2, client.getMajorNumber());
		assertEquals(3, client.getMinorNumber());
		assertEquals(4711, client.getListenPort());
		assertEquals("client-wwn", client.getWWN());
		assertEquals("1.5", client.getVersion().trim());
		assertEquals("a client", client.getDescription().trim());

		// The framework's own record has no WWN. It holds major at 0, minor at 4, version in bytes
		// 8..39, port at 40 and description in bytes 44..299, with padding trimmed before each
		// compare.
		byte[] own = new ClientInfo().getBytes();
		assertEquals(ClientInfo.CLIENTINFO_LENGTH, own.length);
		assertEquals(ClientInfo.MAJOR_NUMBER, NetworkToJavaConverter.byteArrayToInt(own, 0));
		assertEquals(ClientInfo.MINOR_NUMBER, NetworkToJavaConverter.byteArrayToInt(own, 4));
		assertEquals("2.47", new String(own, 8, 32).trim());
		assertEquals(ClientInfo.LISTEN_PORT, NetworkToJavaConverter.byteArrayToInt(own, 40));
		assertEquals("RalviNex:: Core Application Kernel Engine", new String(own, 44, 256).trim());
	}
}
