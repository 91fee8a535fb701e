/*
 * Serves one client connection at a time for NetworkManager. The thread waits on its own monitor
 * until setSocket hands it a socket. It then reads request packets, passes each to RoutingManager
 * and writes the packet back until the connection fails or closes. Afterwards it puts itself back
 * in NetworkManager.reservedWorkers, or ends if that pool is already full; request type 1 shuts
 * the whole framework down through stopRun.
 */
package Framework.Network;

import Services.NetworkPacket;
import Services.RoutingManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class Worker 
		implements Runnable 
	{
		private volatile Socket socket;
		private volatile BufferedOutputStream outputStream =  null;
		private volatile DataInputStream inputStream = null;

		public Worker()
		{
		}

		synchronized void setSocket(Socket socket)
		{
			this.socket = socket;
			notify(); 
		}

		protected void closeSocket(){
			try{
				socket.close();
				inputStream.close();
				outputStream.close();
			}catch(Exception e3){
			}
		}

		/**
		 * Holds this worker's monitor for its whole life; wait() releases it, which is what lets
		 * setSocket and stopRun enter and notify.
		 */
		public synchronized void run()
		{

			while (true) 
			{
				if (socket == null) 
				{ 
					try 
					{
						wait();
					}
					catch (InterruptedException e) 
					{ 
						continue; 
					}
				}

				// Reached both after a shutdown notify, with socket still null, and after a real
				// hand-off; a stopped framework returns without serving.
				if (!NetworkManager.continueListen)// no longer run
				{
					return;
				}


				try
				{

					handleClient();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				if (!NetworkManager.continueListen)// no longer run
				{
					if (socket != null) 
					{ 
						try 
						{
							socket.close();
						}
						catch (IOException e) 
						{ 
						}
					}
					return;
				}
				socket = null;
				ArrayList pool = NetworkManager.reservedWorkers;
				synchronized (pool) 
				{
					// A full pool means this was an extra worker made by NetworkManager, so it
					// ends here instead of staying idle.
					if (pool.size() >= NetworkManager.NUM_WORKERS) 
					{
						break;
					}
					NetworkManager.activeWorkers.remove(this);
					pool.add(this);
				}
			}
		}

		protected synchronized void stopRun()
		{
			NetworkManager.continueListen = false;
			NetworkManager.stopIPAddressCheckerThread();
			try{
				NetworkManager.server.close();
			}catch(IOException e){
			}

			notify(); 

		} 

		private void handleClient() {    

			try {

				// Serves packets on one connection until an exception, such as end of stream when
				// the peer closes, ends the loop; the catch then closes and nulls both streams and
				// the socket so the next connection gets fresh streams.
				while (true) {


					if (inputStream == null)                                      //init if not already
						inputStream = new DataInputStream(socket.getInputStream());  

					NetworkPacket packetIn = NetworkManager.readNetworkPacketFromInputStream(inputStream);

                    switch(packetIn.getRequestType())
                    {

						// request type 1 shuts the framework down
						case 1 : stopRun();
						return ;
                    }


                    try{
						RoutingManager.routeCall(packetIn);
                    }
                    catch(VivaldiFrameworkProtocolErrorException e1){
                        // A routing failure still gets a reply, flagged with framework error 1,
                        // rather than closing the connection.
                        packetIn.setFrameworkError(1);
                    }

					byte[] pks = packetIn.getByteArray();

					// Sized to the first reply's length and reused for later replies on this
					// connection.
					if (outputStream == null)
						outputStream = new BufferedOutputStream(socket.getOutputStream(), pks.length);

					outputStream.write(pks);
					outputStream.flush();

				} // while

			} // try

			catch( Exception e )
				{
				try{
					inputStream.close();
					outputStream.close();
					socket.close();
				}catch(Exception e3){
				}
	            inputStream = null; outputStream = null; socket = null;
				}

        }// end of handleClient

	}
