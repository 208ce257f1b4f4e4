/*
 * Process-wide singleton that talks to the sounder over UDP. openConnections finds a local
 * interface address and opens a first multicast socket plus a unicast control socket;
 * receiveMessage is then called repeatedly, reading the multicast socket while network-info or
 * device-info messages are pending, then switching to the data multicast group and starting a
 * one-second heartbeat. Each incoming packet lands in one shared buffer and goes to
 * MessageDispatcher, which fills the message objects held here. Ping parameters and system
 * settings are posted to a handler on a looper thread, heartbeats come from a timer thread, and
 * both send via controlConnection.
 */
package com.selvirex.wi_fish.net;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.model.OutgoingHeader;
import com.selvirex.wi_fish.messages.DeviceInfo;
import com.selvirex.wi_fish.messages.EnvironmentMessageHandler;
import com.selvirex.wi_fish.messages.ErrorStatusHandler;
import com.selvirex.wi_fish.messages.MasterBottomHandler;
import com.selvirex.wi_fish.messages.NetworkInfo;
import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.messages.SystemStatus;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;

public class SounderInterface extends SounderProvider {

    private static SounderInterface instance = null;

    private WifiManager wifiManager = null;
    private WifiManager.MulticastLock multicastLock = null;
    private LooperThread looperThread = null; // Thread hosting the handler used to post outgoing messages
    /**
     * Created by LooperThread on its own thread, so it stays null until that thread has run; the
     * send methods drop requests while it is null.
     */
    Handler handler = null;
    private UdpConnection multicastConnection = new UdpConnection();
    /**
     * Null until the pending connection messages are done; receiveMessage creates it then and
     * stopHeartbeat clears it again.
     */
    private UdpConnection dataConnection = null;
    /**
     * Shared by the heartbeat timer thread and the handler thread for every outgoing message.
     */
    UdpConnection controlConnection = new UdpConnection();
    private InetAddress interfaceAddress = null;

    // Heartbeat
    private Timer heartbeatTimer; // Thread for issuing periodic messages.

    /**
     * Set once in the constructor from the dispatcher's pending count; getRemainingCount returns
     * this snapshot, not the live count.
     */
    private int remainingCount = 0;
    /**
     * Every receive overwrites this buffer; its first four bytes, read little-endian by
     * ByteUtils.readInt, are taken as the message ID, and datagrams over 2000 bytes are truncated.
     */
    private byte [] receiveBuffer = new byte[2000];
    private HeartbeatTask heartbeatTask = null;

    NetworkInfo networkInfo = new NetworkInfo(39);
    private DeviceInfo deviceInfo = new DeviceInfo();
    private SystemStatus statusMessage = new SystemStatus();
    private EnvironmentMessageHandler environmentMessage = new EnvironmentMessageHandler();
    private MasterBottomHandler masterBottom = new MasterBottomHandler();
    private PingResults pingResults = new PingResults();
    private PingDataHandler pingDataHandler = new PingDataHandler();
    private ErrorStatusHandler alarmInfo = new ErrorStatusHandler();
    /**
     * Heartbeat payload; status 0 while connecting, set to 1 once no messages remain pending.
     */
    OutgoingHeader heartbeatState = new OutgoingHeader();
    PingParameterStore parameters = PingParameterStore.getInstance();
    SystemSettings systemSettings = new SystemSettings();

    private static final String TAG = "SounderInterface";

    private SounderInterface() {
        // Count up pending incoming messages
        remainingCount = MessageDispatcher.countPending();
        looperThread = new LooperThread(this);
        looperThread.start();
    }

    /**
     * Attempt to get the local InetAddress beginning with the input octet.
     *
     * @return The acquired InetAddress, or null if none matches
     * @throws SocketException
     */
    private InetAddress findInterfaceAddress(byte firstOctet) throws SocketException {
        InetAddress addr = null;
        Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
        // Returns the first address, over all interfaces in enumeration order, whose first byte
        // matches; IPv6 addresses are tested the same way.
        for (NetworkInterface intf: Collections.list(intfEnum)) {
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                addr = enumIpAddr.nextElement();
                if (addr.getAddress()[0] == firstOctet) {
                    Log.i(TAG, "Address found: " + addr.getHostAddress());
                    Log.d(TAG, "Supports multicast = " + intf.supportsMulticast());
                    return addr;
                }
            }
        }
        return null;
    }

    public static SounderInterface getInstance() {
        // Lazy creation, which also starts the looper thread.
        if (instance == null) {
            instance = new SounderInterface();
        }
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            // Clears the dispatcher and stops the heartbeat, ends the looper (quitSafely still
            // runs messages already due), releases the multicast lock, then drops the singleton so
            // the next getInstance builds a fresh one.
            instance.shutdown();
            if (instance.handler != null) {
                instance.handler.getLooper().quitSafely();
            }
            if (instance.multicastLock != null) {
                instance.multicastLock.release();
            }
            instance = null;
        }
    }

    private void startHeartbeat() {
        // Does nothing while a task is scheduled; the timer is recreated after stopHeartbeat
        // because a cancelled Timer cannot schedule again.
        if (heartbeatTask == null) {
            Log.i(TAG, "Starting heartbeat task, with heartbeat in 'starting' state");
            heartbeatTask = new HeartbeatTask(this);
            heartbeatState.setStatus((byte) 0);
            if (heartbeatTimer == null) {
                heartbeatTimer = new Timer();
            }
            heartbeatTimer.schedule(heartbeatTask, 0, 1000); // Perform immediate heartbeat, then every second
        }
    }

    /**
     * Block on receive, then dispatch any message returned. Return the message ID.
     */
    @Override
    public int receiveMessageId() {
        int messageId = -1; // initialize to 'fail'
        // Needs dataConnection, which exists only once receiveMessage has moved past the pending
        // connection messages; a failed or timed-out receive returns -1.
        if (dataConnection.receive(receiveBuffer)) { // blocks on receive from socket
            MessageDispatcher.dispatch(receiveBuffer); // Dispatch (fill out) message
            messageId = ByteUtils.readInt(receiveBuffer);
        }
        return messageId;
    }

    public void sendPingParams(int index) {
        // -1 is refused and only logged; any other index is posted as given.
        if (index == -1) {
            Log.e(TAG, "Can't send parameters without ping index!");
        }
        else {
            if (handler != null) {
                handler.post(new PingParamsSender(this, index));
            }
        }
    }

    /**
     * Acquires a wifi multicast lock so that multicast packets are delivered to the app.
     */
    public void acquireMulticastLock(WifiManager manager) {
        if (manager != null) {
            wifiManager = manager;
            // Android may filter out multicast packets unless this lock is held; a null manager
            // leaves the lock unset, so destroyInstance has nothing to release.
            multicastLock = wifiManager.createMulticastLock("Wi-Fish Multicast Connection Lock");
            multicastLock.acquire();
        }
    }

    /**
     * response needs at least two slots; on failure it gets a code and a reason (1 interface
     * listing threw, 2 no matching address, 3 multicast socket, 4 control socket), and on success
     * it is left untouched.
     */
    public boolean openConnections(Object [] response) {
        interfaceAddress = null;
        // The default 0xC0 is 192; cast to byte it is -64, the same signed value getAddress()
        // holds for 192.
        try {
            // Find the interface address starting with 192; the system property wifish.interface.octet
            // (127 for loopback) points runs and tests at this machine instead.
            interfaceAddress = findInterfaceAddress((byte) Integer.getInteger("wifish.interface.octet", 0xC0).intValue());
        } catch (SocketException e) {
            Log.e(TAG, "Exception while getting network interface: " + e.getMessage());
            response[0] = 1;
            response[1] = "net card not found";
            return false;
        }

        if (interfaceAddress == null) {
            Log.e(TAG, "Failed to find wifi network interface");
            response[0] = 2;
            response[1] = "interface not found";
        } else if (!multicastConnection.openMulticastSocket(interfaceAddress, 5800, "224.0.0.1")) {
            Log.e(TAG, "Failed to open multicast address 224.0.0.1:5800");
            response[0] = 3;
            response[1] = "multicast";
        } else if (!controlConnection.openUnicastSocket()) {
            Log.e(TAG, "Failed to open unicast control socket");
            response[0] = 4;
            response[1] = "unicast";
        } else {
            return true;
        }
        return false;
    }

    @Override
    public PingDataHandler getPingDataHandler() {
        return pingDataHandler;
    }

    @Override
    public PingResults getPingResults() {
        return pingResults;
    }

    @Override
    public PingParameterStore getParameters() {
        return parameters;
    }

    @Override
    public SystemSettings getSystemSettings() {
        return systemSettings;
    }

    @Override
    public MasterBottomHandler getMasterBottom() {
        return masterBottom;
    }

    @Override
    public ErrorStatusHandler getAlarmInfo() {
        return alarmInfo;
    }

    public void shutdown() {
        MessageDispatcher.resetAll();
        instance.stopHeartbeat();
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    /**
     * @return Non-zero only if there are pending messages.
     */
    public int receiveMessage() {
        // Phase 1: while either connection message is pending, read and dispatch from the first
        // multicast socket.
        if(networkInfo.hasPending() || deviceInfo.hasPending()) {
            if (multicastConnection.receive(receiveBuffer)) {
                MessageDispatcher.dispatch(receiveBuffer); // Dispatch (fill out) message
            }
        } else {
            // Phase 2, first call only: close the first socket, join the data group named by the
            // received network info and start the heartbeat; no packet is read on this call, so
            // the log below shows the previous buffer contents.
            if (dataConnection == null) {
                multicastConnection.close();
                dataConnection = new UdpConnection();
                if(!dataConnection.openMulticastSocket(interfaceAddress, networkInfo.getDataPort(), networkInfo.getDataGroupAddress())) {
                    Log.e(TAG, "Failed to open multicast data address " + networkInfo.getDataGroupAddress() + ":" + networkInfo.getDataPort());
                }
                startHeartbeat();
            } else if (dataConnection.receive(receiveBuffer)) {
                MessageDispatcher.dispatch(receiveBuffer); // Dispatch (fill out) message
            }
        }
        // Counted after dispatch, so it includes this packet: with 2 pending and one arriving, 1
        // is returned.
        int remaining = MessageDispatcher.countPending();
        MessageHandler handler = MessageDispatcher.getHandler(ByteUtils.readInt(receiveBuffer));
        String logHandler = handler == null ? "unknown message!" : handler.toString(); // DEBUG
        Log.d(TAG, "Received " + ByteUtils.readInt(receiveBuffer) + " (" + remaining + " remaining)," + " which goes to: " + logHandler);
        if (remaining == 0) {
            Log.i(TAG, "All connection messages received; switching heartbeat state to 'running'");
            // Set on every call that finds nothing pending, not only the first.
            heartbeatState.setStatus((byte) 1);
        }
        return remaining;
    }

    public void stopHeartbeat() {
        Log.w(TAG, "stopHeartbeat()");
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // Cleared so that a later receiveMessage past the pending phase opens a new data
        // connection and restarts the heartbeat.
        dataConnection = null;
    }

    public void sendSystemSettings() {
        if (handler != null) {
            handler.post(new SystemSettingsSender(this));
        }
    }

    public EnvironmentMessageHandler getEnvironmentMessage() {
        return environmentMessage;
    }

    public SystemStatus getStatusMessage() {
        return statusMessage;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
