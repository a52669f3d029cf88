// Stand-in for the outside miner program, not the real miner; used for local runs and tests.
// JDK only. Run through the launcher next to it:
//   stubs/miners/xmr-cl -o HOST:PORT -u USER -p PASS --power N --threads T [--gpu]

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class XmrCl {

    static final AtomicLong hashes = new AtomicLong();
    static PrintWriter pool;
    static String seed;
    static long limit; // a hash meets the difficulty when its first 8 bytes (unsigned) are <= limit
    static int power = 100;
    static int threads = 1;
    static int submitted;
    static int accepted;

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 0;
        String user = "null";
        String pass = "null";
        String type = "cpu";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-o" -> {
                    String[] hp = args[++i].split(":");
                    host = hp[0];
                    port = Integer.parseInt(hp[1]);
                }
                case "-u" -> user = args[++i];
                case "-p" -> pass = args[++i];
                case "--power" -> power = Integer.parseInt(args[++i]);
                case "--threads" -> threads = Integer.parseInt(args[++i]);
                case "--gpu" -> type = "gpu";
                default -> System.err.println("ignoring unknown argument " + args[i]);
            }
        }

        for (int p = 0; p <= 100; p += 50) {
            say("prepare " + p + "%");
            if (p < 100) {
                Thread.sleep(300);
            }
        }

        Socket socket;
        BufferedReader in;
        try {
            socket = new Socket(host, port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            pool = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            pool.println("login " + user + " " + pass + " " + type);
            String[] job = String.valueOf(in.readLine()).split(" ");
            if (job.length != 3 || !job[0].equals("job")) {
                throw new IllegalStateException("unexpected answer from pool: " + String.join(" ", job));
            }
            seed = job[1];
            limit = Long.divideUnsigned(-1L, Long.parseLong(job[2]));
        } catch (Exception e) {
            System.err.println("error: cannot connect to pool " + host + ":" + port + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        say("new job from " + host + ":" + port + " diff " + Long.divideUnsigned(-1L, limit));

        for (int t = 0; t < threads; t++) {
            int first = t;
            Thread worker = new Thread(() -> work(first));
            worker.setDaemon(true);
            worker.start();
        }
        Thread reporter = new Thread(XmrCl::report);
        reporter.setDaemon(true);
        reporter.start();

        try {
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (XmrCl.class) {
                    if (line.equals("ok")) {
                        accepted++;
                        say("share accepted (" + accepted + "/" + submitted + ")");
                    } else {
                        say("share rejected: " + line + " (" + accepted + "/" + submitted + ")");
                    }
                }
            }
            System.err.println("error: pool closed the connection");
        } catch (Exception e) {
            System.err.println("error: lost the pool connection: " + e.getMessage());
        }
        System.exit(1);
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Hashes nonces first, first + threads, ... working power ms out of every 100 ms. */
    static void work(long first) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] seedBytes = seed.getBytes(StandardCharsets.UTF_8);
            long nonce = first;
            while (true) {
                long windowStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - windowStart < power) {
                    for (int k = 0; k < 200; k++) {
                        sha.update(seedBytes);
                        byte[] hash = sha.digest(Long.toString(nonce).getBytes(StandardCharsets.UTF_8));
                        if (Long.compareUnsigned(first8(hash), limit) <= 0) {
                            submit(nonce, hash);
                        }
                        nonce += threads;
                    }
                    hashes.addAndGet(200);
                }
                long rest = 100 - (System.currentTimeMillis() - windowStart);
                if (rest > 0) {
                    Thread.sleep(rest);
                }
            }
        } catch (Exception e) {
            System.err.println("error: worker stopped: " + e);
        }
    }

    static synchronized void submit(long nonce, byte[] hash) {
        submitted++;
        pool.println("submit " + nonce + " " + HexFormat.of().formatHex(hash));
    }

    static long first8(byte[] hash) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (hash[i] & 0xff);
        }
        return v;
    }

    /** Every 5 seconds prints the hash rate counted in that interval. */
    static void report() {
        long last = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            double rate = hashes.getAndSet(0) / ((now - last) / 1e9);
            last = now;
            if (rate >= 1e6) {
                say(String.format(Locale.ROOT, "Totals: %.1f MH/s", rate / 1e6));
            } else if (rate >= 1e3) {
                say(String.format(Locale.ROOT, "Totals: %.1f KH/s", rate / 1e3));
            } else {
                say(String.format(Locale.ROOT, "Totals: %.0f H/s", rate));
            }
        }
    }
}
