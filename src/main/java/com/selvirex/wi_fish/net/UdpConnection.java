/*
 * Wraps one UDP socket per instance: either a multicast socket joined to a group on a chosen local
 * interface, used to receive, or an unbound unicast datagram socket, used to send. receive() reads
 * from whichever socket is open, preferring multicast, while send() always uses the unicast
 * socket. Failures are logged and reported as false rather than thrown.
 */
package com.selvirex.wi_fish.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class UdpConnection {

	private MulticastSocket multicastSocket = null;
	private DatagramSocket unicastSocket = null;

	/**
	* @return True if the socket acquired successfully
	*/
	public boolean openUnicastSocket() {
		// Each instance is opened once, as one kind; these checks run only when assertions are
		// enabled.
		assert multicastSocket == null;
		assert unicastSocket == null;
		try {
			unicastSocket = new DatagramSocket();
		} catch (IOException e) {
			Log.e("UdpConnection", "Failed to open unicast socket; got exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean openMulticastSocket(InetAddress interfaceAddress, int port, String address) {
		assert multicastSocket == null;
		assert unicastSocket == null;
		try {
			multicastSocket = new MulticastSocket(port);
			// Multicast traffic uses the given interface, and joinGroup applies its membership on
			// that interface.
			multicastSocket.setInterface(interfaceAddress);
			InetAddress mcastaddr = InetAddress.getByName(address);
			multicastSocket.joinGroup(mcastaddr);
		} catch (IOException e) {
			Log.e("UdpConnection", "Failed to open multicast socket: " + e.getMessage());
			return false;
		}
		return true;
	}

	/*
	 * BLOCKING CALL
	 * Multicast receives time out after 3 seconds; unicast receives block until a packet arrives.
	 */
	public boolean receive(byte [] data) {
		// The packet writes straight into the caller's array; longer datagrams are truncated to
		// its length.
		DatagramPacket packet = new DatagramPacket(data, data.length);
		try {
			if (multicastSocket != null) {
				// A timeout raises SocketTimeoutException, an IOException, so it ends up as false.
				multicastSocket.setSoTimeout(3000);
				multicastSocket.receive(packet);
			}
			else if(unicastSocket != null) {
				unicastSocket.receive(packet);
			}
		} catch (IOException e) {
			Log.e("UdpConnection", "Socket timeout or error");
			return false;
		}
			return true;
	}

	public boolean send(byte [] messageBuffer, int port, String address) {
		InetAddress inetAddress;
	try {
		inetAddress = InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			Log.e("UdpConnection", "Unknown host: " + address + ":" + port);
			return false;
		}
	
	DatagramPacket packet = new DatagramPacket(messageBuffer, messageBuffer.length, inetAddress, port);
	try {
		// Requires a prior successful openUnicastSocket on this instance.
		unicastSocket.send(packet);
	} catch (IOException e) {
		Log.e("UdpConnection", "Failed to send to " + address + ":" + port + " because " + e.toString());
		return false;
	}
	return true;
	}

	public void close() {
		if (multicastSocket != null) {
			multicastSocket.close();
		}
		if (unicastSocket != null) {
			unicastSocket.close();
		}
	}
}
