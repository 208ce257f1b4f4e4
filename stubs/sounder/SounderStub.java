/*
 * SounderStub - a stand-in for the Wi-Fi fish-finder sounder, so the app can be run and tested
 * without the hardware. It is NOT the device's firmware: it is written from the app's own message
 * classes (com.selvirex.wi_fish.messages, model, net) and speaks exactly what their handle(byte[])
 * methods decode and their encoders send: UDP, little-endian, protocol version 116. Every sample,
 * depth, temperature and voltage is computed from its own simulated state; no canned packets.
 *
 * Run:   java stubs/sounder/SounderStub.java [options]      (JDK 17, no dependencies)
 * Tests: add stubs/sounder as a test source root; new SounderStub(Config.parse(...)).start()/stop().
 *
 *   --bind ADDR           control address, announced in NetworkInfo (default 127.0.0.1)
 *   --discovery GRP:PORT  discovery group (default 224.0.0.1:5800)
 *   --data GRP:PORT       data group, announced in NetworkInfo (default 224.0.0.2:5801)
 *   --control-port N      UDP port for the app's heartbeat and settings (default 5802)
 *   --type N              device type in DeviceInfo: 63 Wi-Fish, 66 Dragonfly5, 67 Dragonfly4
 *   --firmware N          firmware number in DeviceInfo; N/100 . N%100 in SystemStatus (302)
 *   --seconds N           stop after N seconds (default: run until interrupted)
 *   --rate N              pings per second on each channel (default 6)
 *   --segment N           ping bytes per PingData segment (default 1024, one segment per ping)
 *   --bottom MIN,MAX      the simulated bottom swings between these depths in cm (400,1200)
 *   --period N            seconds for one bottom swing (default 60)
 *   --voltage MIN,MAX     the supply voltage swings between these in mV, as the bottom does (12100,12700)
 *   --verbose             log every datagram received
 *   --no-sonar            a unit without the sonar channel: config 0 has no samples and does not ping
 *
 * Nothing leaves this machine: multicast goes out only on the interface holding --bind (loopback
 * by default) with TTL 0 and loopback on, and the control socket is bound to --bind.
 *
 * What it sends (offsets as the app's handlers read them; names there don't always say it):
 *   discovery, every 500 ms:
 *     NetworkInfo (id 0, 36 bytes): 8 device id 39, 20 data group address, 24 data port,
 *       28 control address, 32 control port (the app sends its heartbeat there).
 *     DeviceInfo (id 1, 52 bytes): 4 device type, 8 serial, 12 firmware, 20..51 name.
 *   data group, every second (all the connection waits for, so late joiners get it too):
 *     SystemStatus 0x270103 (1100 bytes): 18 firmware as bytes low.high (shown as "vLOW.HIGH").
 *     SystemSettings 0x270106 (562): 16 sequence, 60 transducer offset in cm (named range),
 *       79 depth unit 0 ft/1 m/2 fathoms (the app's first unit; named zoom), 80 mode, 2 while
 *       the app's simulator switch is on (named unit).
 *     Environment 0x270104 (68): 18 supply voltage in mV, 28 water temperature in 1/100 degC.
 *     ErrorStatus 0x27010D (20): 16 code, bit 0x100 set while the voltage is below 11 V.
 *     PingParameters 0x270102 (94) for configs 0..31: 16 sequence, 20 index, 55 samples (>0 to
 *       be shown), 62 auto range (named inverted), 63 start depth cm (named limit), 67 end depth
 *       cm (named offset), 76 contrast auto, 77 contrast 0..100 (threshold), 78 gain auto
 *       (channelEnabled), 79 gain 0..100, 80 noise filter mode, 0 manual (layer), 81 noise
 *       filter level 0..100 (depth).
 *   data group, while heartbeats arrive (until 3 s after the last), per ping and channel:
 *     PingResults 0x27010B (130): 12 config, 16 ping index, 21 channel, 95 channel flag
 *       (0 sonar trace, 1 downvision trace), 98 gain, 104 start cm, 108 end cm (the app's
 *       depth range when auto range is on).
 *     PingData 0x270101 (37 + payload): 20 offset, 24 ping length, 28 segment size, 32 type,
 *       33 ping index (must equal PingResults 16), 34 segment, 35 segment count, 36 config.
 *     MasterBottom 0x270108 (22): 16 type, 17 bottom depth in cm incl. transducer offset
 *       (Integer.MIN_VALUE when the bottom is outside the ping's range), 21 quality.
 *   The app's SystemSettings and ping parameters arriving on the control port are applied and
 *   sent back on the data group with a sequence higher than the app's.
 */

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SounderStub {
    static final int VERSION = 116;
    static final int DEVICE_ID = 39;
    static final int NETWORK_INFO = 0, DEVICE_INFO = 1;
    static final int HEARTBEAT = 0x00270100, PING_DATA = 0x00270101, PING_PARAMS = 0x00270102,
            SYSTEM_STATUS = 0x00270103, ENVIRONMENT = 0x00270104, SYSTEM_SETTINGS = 0x00270106,
            MASTER_BOTTOM = 0x00270108, PING_RESULTS = 0x0027010B, ERROR_STATUS = 0x0027010D;
    static final int NETWORK_LEN = 36, DEVICE_LEN = 52, STATUS_LEN = 1100, SETTINGS_LEN = 562,
            ENV_LEN = 68, ERROR_LEN = 20, PARAMS_LEN = 94, RESULTS_LEN = 130, BOTTOM_LEN = 22,
            PING_HEADER = 37, HEARTBEAT_LEN = 37;
    static final int CONFIGS = 32;
    static final int PING_BYTES = 1024;
    static final long HEARTBEAT_TIMEOUT_MS = 3000;
    static final int LOW_VOLTAGE_MV = 11000;
    static final int SERIAL = 0x0005a17b;
    /** Config pinged on each channel: channel 0 feeds the app's sonar trace, 1 its downvision. */
    static final int[] CHANNEL_CONFIG = {0, 1};
    /** Depth ranges per unit code (feet, metres, fathoms), in the unit; sent and used in cm. */
    static final int[][] RANGES = {
        {5, 6, 8, 10, 12, 15, 18, 20, 24, 30, 35, 40, 50, 60, 80, 100, 120, 150, 180, 240, 300, 350,
            400, 500, 600, 800, 1000, 1200},
        {2, 3, 4, 5, 6, 8, 10, 12, 15, 18, 20, 24, 30, 35, 40, 50, 60, 80, 100, 120, 150, 180, 240,
            300, 360},
        {1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 18, 20, 24, 30, 35, 40, 50, 60, 80, 100, 125, 150, 180, 200}};
    static final float[] CM_PER_UNIT = {30.48f, 100f, 182.88f};

    /** Options; parse() reads the command line form. */
    public static class Config {
        public String bind = "127.0.0.1", discoveryGroup = "224.0.0.1", dataGroup = "224.0.0.2";
        public int discoveryPort = 5800, dataPort = 5801, controlPort = 5802;
        public int deviceType = 63, firmware = 302, seconds = 0, rate = 6, segmentBytes = PING_BYTES;
        public int bottomMinCm = 400, bottomMaxCm = 1200, periodSeconds = 60;
        public int voltageMinMv = 12100, voltageMaxMv = 12700;
        public boolean verbose = false;
        public boolean noSonar = false;

        public static Config parse(String... args) {
            Config c = new Config();
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.equals("--verbose") || a.equals("--no-sonar")) {
                    c.verbose |= a.equals("--verbose");
                    c.noSonar |= a.equals("--no-sonar");
                    continue;
                }
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("missing value for " + a);
                }
                String v = args[++i];
                switch (a) {
                    case "--bind": c.bind = v; break;
                    case "--discovery": c.discoveryGroup = host(v); c.discoveryPort = port(v); break;
                    case "--data": c.dataGroup = host(v); c.dataPort = port(v); break;
                    case "--control-port": c.controlPort = Integer.parseInt(v); break;
                    case "--type": c.deviceType = Integer.parseInt(v); break;
                    case "--firmware": c.firmware = Integer.parseInt(v); break;
                    case "--seconds": c.seconds = Integer.parseInt(v); break;
                    case "--rate": c.rate = Math.max(1, Math.min(50, Integer.parseInt(v))); break;
                    case "--segment": c.segmentBytes = Math.max(8, Math.min(PING_BYTES, Integer.parseInt(v))); break;
                    case "--period": c.periodSeconds = Math.max(1, Integer.parseInt(v)); break;
                    case "--bottom":
                        String[] mm = v.split(",");
                        c.bottomMinCm = Integer.parseInt(mm[0].trim());
                        c.bottomMaxCm = Integer.parseInt(mm[1].trim());
                        break;
                    case "--voltage":
                        String[] volts = v.split(",");
                        c.voltageMinMv = Integer.parseInt(volts[0].trim());
                        c.voltageMaxMv = Integer.parseInt(volts[1].trim());
                        break;
                    default: throw new IllegalArgumentException("unknown option " + a);
                }
            }
            return c;
        }

        private static String host(String hostPort) {
            return hostPort.substring(0, hostPort.lastIndexOf(':'));
        }

        private static int port(String hostPort) {
            return Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));
        }
    }

    private final Config config;
    private final Random random = new Random(1);
    private final byte[] settings = new byte[SETTINGS_LEN];
    private final byte[][] params = new byte[CONFIGS][PARAMS_LEN];
    private int settingsSeq = 0;
    private final int[] paramsSeq = new int[CONFIGS];
    private int messageSeq = 0;
    private int pingIndex = 0;
    private long startMillis;
    private volatile long lastHeartbeat = 0;
    private volatile boolean running = false;
    private boolean pinging = false;
    private InetAddress discoveryAddress, dataAddress;
    private MulticastSocket out;
    private DatagramSocket control;
    private ScheduledExecutorService sender;
    private Thread receiver;

    public SounderStub(Config config) {
        this.config = config;
        initSettings();
        for (int i = 0; i < CONFIGS; i++) {
            initParams(i);
        }
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        InetAddress bindAddress = InetAddress.getByName(config.bind);
        discoveryAddress = InetAddress.getByName(config.discoveryGroup);
        dataAddress = InetAddress.getByName(config.dataGroup);
        NetworkInterface nif = NetworkInterface.getByInetAddress(bindAddress);
        if (nif == null) {
            nif = NetworkInterface.getByName("lo");
        }
        out = new MulticastSocket(new InetSocketAddress(bindAddress, 0));
        out.setNetworkInterface(nif);
        out.setTimeToLive(0);
        out.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
        control = new DatagramSocket(new InetSocketAddress(bindAddress, config.controlPort));
        startMillis = System.currentTimeMillis();
        running = true;
        sender = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "sounder-stub-send"));
        sender.scheduleAtFixedRate(this::announce, 0, 500, TimeUnit.MILLISECONDS);
        sender.scheduleAtFixedRate(this::sendState, 100, 1000, TimeUnit.MILLISECONDS);
        sender.scheduleAtFixedRate(this::pingAll, 200, 1000 / config.rate, TimeUnit.MILLISECONDS);
        receiver = new Thread(this::receiveLoop, "sounder-stub-control");
        receiver.start();
        log("started: type " + config.deviceType + ", control " + config.bind + ":" + config.controlPort
                + ", discovery " + config.discoveryGroup + ":" + config.discoveryPort + ", data "
                + config.dataGroup + ":" + config.dataPort + " on " + nif.getName());
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        sender.shutdownNow();
        try {
            sender.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        control.close();
        out.close();
        try {
            receiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    /** True while heartbeats arrive and pings are being sent. */
    public synchronized boolean isPinging() {
        return pinging;
    }

    // ---- periodic sending, all on the one sender thread ----

    private void announce() {
        ByteBuffer n = buffer(NETWORK_LEN);
        n.putInt(0, NETWORK_INFO);
        n.putInt(4, NETWORK_LEN);
        n.putInt(8, DEVICE_ID);
        n.putInt(12, VERSION);
        n.putInt(16, nextSeq());
        n.put(20, addressBytes(dataAddress));
        n.putInt(24, config.dataPort);
        n.put(28, addressBytes(control.getLocalAddress()));
        n.putInt(32, config.controlPort);
        send(n, discoveryAddress, config.discoveryPort);

        ByteBuffer d = buffer(DEVICE_LEN);
        d.putInt(0, DEVICE_INFO);
        d.putInt(4, config.deviceType);
        d.putInt(8, SERIAL);
        d.putInt(12, config.firmware);
        d.putInt(16, VERSION);
        d.put(20, text("Sounder stand-in", 32));
        send(d, discoveryAddress, config.discoveryPort);
    }

    private synchronized void sendState() {
        double t = seconds();
        int voltage = voltageMv(t);
        ByteBuffer s = header(SYSTEM_STATUS, STATUS_LEN, 0);
        s.putShort(16, (short) 1);
        s.put(18, (byte) (config.firmware / 100));
        s.put(19, (byte) (config.firmware % 100));
        s.putShort(20, (short) (waterTemperature(t) + 600));
        s.putShort(22, (short) (pinging ? 420 : 150));
        s.put(30, settings[53]);
        s.putInt(32, (int) (t));
        s.put(38, (byte) (pinging ? 1 : 0));
        s.put(39, text("Sounder stand-in, type " + config.deviceType + ", not device firmware", 1024));
        send(s, dataAddress, config.dataPort);

        sendSettings();

        ByteBuffer e = header(ENVIRONMENT, ENV_LEN, nextSeq());
        e.put(16, (byte) 1);
        e.putShort(18, (short) voltage);
        e.putShort(28, (short) waterTemperature(t));
        send(e, dataAddress, config.dataPort);

        ByteBuffer err = header(ERROR_STATUS, ERROR_LEN, nextSeq());
        err.putInt(16, voltage < LOW_VOLTAGE_MV ? 0x100 : 0);
        send(err, dataAddress, config.dataPort);

        for (int i = 0; i < CONFIGS; i++) {
            sendParams(i);
        }
    }

    private synchronized void sendSettings() {
        ByteBuffer b = buffer(SETTINGS_LEN).put(0, settings);
        b.putInt(0, SYSTEM_SETTINGS).putInt(4, SETTINGS_LEN).putInt(8, VERSION).putInt(12, 0);
        b.putInt(16, settingsSeq);
        send(b, dataAddress, config.dataPort);
    }

    private synchronized void sendParams(int index) {
        ByteBuffer b = buffer(PARAMS_LEN).put(0, params[index]);
        b.putInt(0, PING_PARAMS).putInt(4, PARAMS_LEN).putInt(8, VERSION).putInt(12, 0);
        b.putInt(16, paramsSeq[index]);
        b.put(20, (byte) index);
        send(b, dataAddress, config.dataPort);
    }

    private synchronized void pingAll() {
        boolean alive = System.currentTimeMillis() - lastHeartbeat < HEARTBEAT_TIMEOUT_MS;
        if (alive != pinging) {
            pinging = alive;
            log(alive ? "heartbeat: pinging" : "no heartbeat for 3 s: stopped pinging");
        }
        if (alive) {
            for (int channel = 0; channel < CHANNEL_CONFIG.length; channel++) {
                ping(channel);
            }
        }
    }

    /** One ping: PingResults, then its PingData segments, then the master bottom record. */
    private void ping(int channel) {
        int cfg = CHANNEL_CONFIG[channel];
        byte[] p = params[cfg];
        if (p[55] <= 0) {
            return; // no samples: nothing the app would show
        }
        double t = seconds();
        int bottom = bottomCm(t);
        int start, end;
        if (p[62] == 1) {
            start = 0;
            end = autoRangeCm(bottom);
        } else {
            start = readInt(p, 63);
            end = readInt(p, 67);
        }
        if (end <= start) {
            end = start + 100;
        }
        int gain = p[78] == 1 ? 50 : p[79] & 0xff;
        int noise = p[80] != 0 ? 50 : p[81] & 0xff;
        byte[] samples = echo(channel, start, end, bottom, gain, p[76] == 1 ? 0 : p[77] & 0xff, noise, t);
        boolean found = bottom >= start && bottom <= end;
        int seq = pingIndex++ & 0xff;

        ByteBuffer r = header(PING_RESULTS, RESULTS_LEN, cfg);
        r.put(16, (byte) seq);
        r.put(21, (byte) channel);
        r.put(95, (byte) channel);
        r.put(97, settings[53]);
        r.put(98, (byte) gain);
        r.put(100, settings[56]);
        r.put(101, settings[58]);
        r.putInt(104, start);
        r.putInt(108, end);
        r.putShort(114, (short) (found ? Math.min(bottom, Short.MAX_VALUE) : -1));
        send(r, dataAddress, config.dataPort);

        int chunk = config.segmentBytes;
        int count = (samples.length + chunk - 1) / chunk;
        for (int seg = 0; seg < count; seg++) {
            int offset = seg * chunk;
            int len = Math.min(chunk, samples.length - offset);
            ByteBuffer d = header(PING_DATA, PING_HEADER + len, nextSeq());
            d.putInt(16, 0);
            d.putInt(20, offset);
            d.putInt(24, samples.length);
            d.putInt(28, chunk);
            d.put(32, (byte) channel);
            d.put(33, (byte) seq);
            d.put(34, (byte) seg);
            d.put(35, (byte) count);
            d.put(36, (byte) cfg);
            d.put(PING_HEADER, samples, offset, len);
            send(d, dataAddress, config.dataPort);
        }

        ByteBuffer b = header(MASTER_BOTTOM, BOTTOM_LEN, nextSeq());
        b.put(16, (byte) (found ? 1 : 0));
        b.putInt(17, found ? bottom + readInt(settings, 60) : Integer.MIN_VALUE);
        b.put(21, (byte) (found ? 2 : 0));
        send(b, dataAddress, config.dataPort);
    }

    /** Echo strengths 0..255 from start to end depth (cm below the transducer). */
    private byte[] echo(int channel, int start, int end, int bottom, int gain, int threshold, int noise, double t) {
        byte[] samples = new byte[PING_BYTES];
        double scale = 0.5 + gain / 100.0;
        double tail = (channel == 0 ? 60 : 25) + bottom * 0.04;
        for (int i = 0; i < samples.length; i++) {
            double z = start + (end - start) * (i + 0.5) / samples.length;
            double v = random.nextInt(channel == 0 ? 14 : 8) * (100 - noise) / 50.0;
            v += 120 * Math.exp(-Math.max(z, 0) / 35.0); // surface clutter
            for (int k = 0; k < 3; k++) { // fish that come and go
                double fish = bottom * (0.3 + 0.2 * k) + 60 * Math.sin(t * 0.4 + k * 2.1);
                if (Math.sin(t * 0.23 + k * 1.7) > 0.2) {
                    v += 150 * Math.exp(-Math.pow((z - fish) / 12.0, 2));
                }
            }
            if (z >= bottom) {
                v += 235 * Math.exp(-(z - bottom) / tail); // strong bottom, falling off below
            } else {
                v += 40 * Math.exp(-(bottom - z) / 8.0);
            }
            v = v * scale - threshold;
            samples[i] = (byte) Math.max(0, Math.min(255, (int) v));
        }
        return samples;
    }

    // ---- control port: heartbeat, settings and ping parameters from the app ----

    private void receiveLoop() {
        byte[] buf = new byte[2000];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                control.receive(packet);
            } catch (IOException e) {
                if (running) {
                    log("control receive failed: " + e);
                }
                continue;
            }
            byte[] m = java.util.Arrays.copyOf(buf, packet.getLength());
            if (m.length < 16) {
                continue;
            }
            int id = readInt(m, 0);
            int size = readInt(m, 4);
            int version = readInt(m, 8);
            if (config.verbose) {
                log(String.format("got 0x%08x, %d bytes from %s", id, m.length, packet.getSocketAddress()));
            }
            if (version != VERSION) {
                log("ignored message with version " + version);
            } else if (id == HEARTBEAT && size >= HEARTBEAT_LEN && m.length >= HEARTBEAT_LEN) {
                lastHeartbeat = System.currentTimeMillis();
            } else if (id == SYSTEM_SETTINGS && size == SETTINGS_LEN && m.length >= SETTINGS_LEN) {
                applySettings(m);
            } else if (id == PING_PARAMS && size == PARAMS_LEN && m.length >= PARAMS_LEN) {
                applyParams(m);
            }
        }
    }

    private synchronized void applySettings(byte[] m) {
        System.arraycopy(m, 20, settings, 20, SETTINGS_LEN - 20);
        settingsSeq = Math.max(settingsSeq, readInt(m, 16)) + 1;
        log("settings applied: transducer offset " + readInt(settings, 60) + " cm, depth unit "
                + settings[79] + ", mode " + settings[80] + ", seq " + settingsSeq);
        if (running) {
            sender.execute(this::sendSettings);
        }
    }

    private synchronized void applyParams(byte[] m) {
        int index = m[20];
        if (index < 0 || index >= CONFIGS) {
            return;
        }
        System.arraycopy(m, 20, params[index], 20, PARAMS_LEN - 20);
        paramsSeq[index] = Math.max(paramsSeq[index], readInt(m, 16)) + 1;
        byte[] p = params[index];
        log("config " + index + " applied: range " + readInt(p, 63) + ".." + readInt(p, 67) + " cm, auto "
                + p[62] + ", gain " + (p[79] & 0xff) + " auto " + p[78] + ", contrast " + (p[77] & 0xff) + " auto "
                + p[76] + ", noise filter " + (p[81] & 0xff) + " mode " + p[80] + ", seq " + paramsSeq[index]);
        if (running) {
            sender.execute(() -> sendParams(index));
        }
    }

    // ---- initial state ----

    private void initSettings() {
        ByteBuffer b = ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN);
        b.put(20, text("Sounder stand-in", 32));
        b.put(52, (byte) 0);                     // gain mode
        b.put(53, (byte) 0);                     // sonar mode
        b.putShort(54, (short) 200);             // frequency
        b.put(56, (byte) 50);                    // sensitivity
        b.putShort(58, (short) 0);               // colour table
        b.putInt(60, 0);                         // transducer offset, cm
        b.put(66, (byte) 100);                   // power level
        b.put(67, (byte) 3);                     // channel mask
        b.putShort(68, (short) config.rate);     // ping rate
        b.put(79, (byte) 0);                     // depth unit: feet
        b.put(80, (byte) 0);                     // mode: no simulator
        for (int i = 0; i < 40; i++) {
            for (int u = 0; u < 3; u++) {
                int cm = i == 0 ? 0 : i <= RANGES[u].length ? (int) (RANGES[u][i - 1] * CM_PER_UNIT[u]) : -1;
                b.putInt(81 + 160 * u + 4 * i, cm);
            }
        }
    }

    private void initParams(int index) {
        boolean used = index < CHANNEL_CONFIG.length && !(config.noSonar && index == 0);
        ByteBuffer b = ByteBuffer.wrap(params[index]).order(ByteOrder.LITTLE_ENDIAN);
        String label = !used ? "Config " + index : index == 0 ? "Sonar 200 kHz" : "DownVision 455 kHz";
        b.put(20, (byte) index);
        b.put(21, text(label, 32));
        b.put(55, (byte) (used ? PING_BYTES / 16 : 0)); // samples: > 0 for configs that ping
        b.put(62, (byte) 1);                           // auto range
        b.putInt(63, 0);                               // start depth, cm
        b.putInt(67, 2000);                            // end depth, cm
        b.put(76, (byte) 1);                           // contrast auto
        b.put(77, (byte) 0);                           // contrast
        b.put(78, (byte) 1);                           // gain auto
        b.put(79, (byte) 50);                          // gain
        b.put(80, (byte) 2);                           // noise filter mode: auto
        b.put(81, (byte) 50);                          // noise filter level
    }

    // ---- the simulated world ----

    private double seconds() {
        return (System.currentTimeMillis() - startMillis) / 1000.0;
    }

    /** Bottom depth below the transducer in cm: a slow sine between the two configured depths. */
    private int bottomCm(double t) {
        return swing(config.bottomMinCm, config.bottomMaxCm, t);
    }

    /** A sine from min up to max and back, once each --period seconds. */
    private int swing(int min, int max, double t) {
        return (int) Math.round((min + max) / 2.0 - (max - min) / 2.0 * Math.cos(2 * Math.PI * t / config.periodSeconds));
    }

    /** Smallest range of the current unit table that shows the bottom with some room below. */
    private int autoRangeCm(int bottom) {
        int unit = settings[79] >= 0 && settings[79] <= 2 ? settings[79] : 1;
        for (int r : RANGES[unit]) {
            int cm = (int) (r * CM_PER_UNIT[unit]);
            if (cm >= bottom * 1.2) {
                return cm;
            }
        }
        return (int) (RANGES[unit][RANGES[unit].length - 1] * CM_PER_UNIT[unit]);
    }

    private int waterTemperature(double t) {
        return (int) Math.round(1800 + 150 * Math.sin(2 * Math.PI * t / 600));
    }

    /** Supply voltage in mV, swinging between the --voltage values as the bottom does. */
    private int voltageMv(double t) {
        return swing(config.voltageMinMv, config.voltageMaxMv, t);
    }

    // ---- helpers ----

    private synchronized int nextSeq() {
        return messageSeq++;
    }

    private static ByteBuffer buffer(int len) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The common header: id, size, version, and the int at 12 (sequence, config or slot). */
    private static ByteBuffer header(int id, int len, int word12) {
        return buffer(len).putInt(0, id).putInt(4, len).putInt(8, VERSION).putInt(12, word12);
    }

    private static byte[] text(String s, int len) {
        byte[] b = new byte[len];
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, 0, Math.min(t.length, len - 1));
        return b;
    }

    private static byte[] addressBytes(InetAddress a) {
        byte[] b = a.getAddress();
        return b.length == 4 ? b : new byte[4];
    }

    static int readInt(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    private void send(ByteBuffer message, InetAddress group, int port) {
        byte[] bytes = message.array();
        try {
            out.send(new DatagramPacket(bytes, bytes.length, group, port));
        } catch (IOException e) {
            if (running) {
                log("send failed: " + e);
            }
        }
    }

    private static void log(String s) {
        System.err.println("[SounderStub] " + s);
    }

    public static void main(String[] args) throws Exception {
        SounderStub stub;
        try {
            if (args.length > 0 && (args[0].equals("--help") || args[0].equals("-h"))) {
                throw new IllegalArgumentException("options are listed at the top of SounderStub.java");
            }
            stub = new SounderStub(Config.parse(args));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.err.println(e.getMessage() + "\nusage: java SounderStub.java [--bind ADDR] [--discovery GRP:PORT]"
                    + " [--data GRP:PORT] [--control-port N] [--type 63|66|67] [--firmware N] [--seconds N]"
                    + " [--rate N] [--segment N] [--bottom MIN,MAX] [--period N] [--voltage MIN,MAX] [--verbose] [--no-sonar]");
            System.exit(2);
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            done.countDown();
        }));
        stub.start();
        if (stub.config.seconds > 0) {
            done.await(stub.config.seconds, TimeUnit.SECONDS);
            stub.stop();
        } else {
            done.await();
        }
    }
}
