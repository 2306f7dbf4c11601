// CricketServer: a stand-in for CricketCast's web servers (the app.example pages, the
// feeds.example live feed and the cricket.example link pages), used only to run the app here.
// The app reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT);
// it answers by path, whatever the host, from a data file read anew on every request.
// Start: java stubs/CricketServer.java PORT stubs/matches.txt
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.DeflaterOutputStream;

public class CricketServer {
    record Match(String[] f, List<String[]> items) {} // f: match|ID|T1|R1|W1|T2|R2|W2|OVERS|STATUS

    static final String M = "/cricket/w/m/", BLANK = M + "blank.png";
    static final int[] ZONES = {-18000, 0, 3600, 7200, 19800, 28800, 36000};
    static Path data;
    static byte[] png;
    static int poll;

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(a[1]);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics(); g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, 16, 16); g.dispose();
        var bo = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bo);
        png = bo.toByteArray();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", CricketServer::handle);
        s.start();
        System.out.println("CricketServer on 127.0.0.1:" + a[0] + ", data " + data.toAbsolutePath());
    }

    static void handle(HttpExchange x) throws IOException {
        var h = x.getRequestHeaders();
        String path = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery();
        System.out.println(x.getRequestMethod() + " " + path + (q == null ? "" : "?" + q)
            + " token=" + h.getFirst("X-Token") + " tz=" + h.getFirst("X-Timezone"));
        try {
            Map<Integer, Match> ms = load();
            if (path.equals(M + "home")) html(x, home(ms));
            else if (path.equals(M + "setup")) html(x, setup(h.getFirst("X-Timezone")));
            else if (path.equals(M + "scores")) html(x, scores(ms, param(q, "id")));
            else if (path.equals(BLANK)) send(x, 200, "image/png", png);
            else if (path.equals(M + "comm")) {
                String[] m = param(q, "m").split(",");
                Match mt = ms.get(num(m[0]));
                if (mt == null) send(x, 404, "text/plain", ("no match " + m[0]).getBytes());
                else send(x, 200, "application/octet-stream", feed(mt, m.length > 1 ? num(m[1]) : 0));
            } else {
                for (Match mt : ms.values())
                    for (String[] i : mt.items)
                        if (i[0].equals("link") && i[3].equals(path)) {
                            html(x, page(esc(i[4]), "<b>" + esc(i[4]) + "</b><br>" + esc(team(mt.f, 2) + " v " + team(mt.f, 5))
                                + "<br>" + esc(mt.f[9]) + "<br><a href=\"match:" + mt.f[1] + "\">Live</a>"));
                            return;
                        }
                send(x, 404, "text/plain", ("not found: " + path).getBytes());
            }
        } catch (Exception e) {
            System.out.println("  error: " + e);
            send(x, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    // One record a line, fields split by '|'; an item line names its match (MID), which is dropped.
    static Map<Integer, Match> load() throws IOException {
        Map<Integer, Match> ms = new LinkedHashMap<>();
        List<String[]> items = new ArrayList<>();
        int n = 0;
        poll = 10;
        for (String l : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            n++;
            l = l.strip();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String k = l.split("\\|", 2)[0];
            int need = switch (k) {
                case "poll" -> 2; case "note" -> 4; case "pic" -> 5; case "label", "link" -> 6;
                case "ball" -> 7; case "match" -> 10; default -> 1; };
            String[] f = l.split("\\|", need);
            if (f.length != need || need == 1) throw new IOException(data + " line " + n + ": " + l);
            for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
            if (k.equals("poll")) poll = num(f[1]);
            else if (k.equals("match")) ms.put(num(f[1]), new Match(f, new ArrayList<>()));
            else items.add(f);
        }
        for (String[] f : items) {
            Match m = ms.get(num(f[1]));
            if (m == null) throw new IOException(data + ": no match " + f[1] + " for " + String.join("|", f));
            f[1] = f[0];
            m.items.add(Arrays.copyOfRange(f, 1, f.length));
        }
        return ms;
    }

    static byte[] feed(Match m, int max) throws IOException {
        var bo = new ByteArrayOutputStream();
        bo.write(new byte[] {(byte) 0xc0, (byte) 0xde, (byte) 0xfa, (byte) 0xde});
        var o = new DataOutputStream(new DeflaterOutputStream(bo));
        String[] f = m.f;
        boolean chase = num(f[6]) + num(f[7]) > 0;
        o.writeInt(0); o.write(10); // header: team 1, its score, team 2, its score, "Overs" N, "Target" N
        str(o, f[2]); o.writeShort(num(f[3])); o.writeShort(num(f[4]));
        str(o, f[5]); o.writeShort(num(f[6])); o.writeShort(num(f[7]));
        str(o, "Overs"); o.writeShort(num(f[8].split("\\.")[0]));
        str(o, chase ? "Target" : ""); o.writeShort(chase ? num(f[3]) + 1 : 0);
        o.writeInt(0); o.write(12); o.writeInt(poll); // seconds until the next poll
        for (String[] i : m.items) {
            int id = num(i[1]);
            if (id <= max) continue;
            o.writeInt(id);
            switch (i[0]) {
                case "note" -> { o.write(14); str(o, i[2]); }
                case "label" -> { o.write(27); o.writeInt(num(i[2])); o.writeInt(hex(i[3])); str(o, i[4]); }
                case "pic" -> { o.write(28); o.writeInt(num(i[2])); o.writeInt(hex(i[3])); str(o, BLANK);
                    o.writeInt(png.length); o.write(png); }
                case "link" -> { // rich text: font (face, bold, size), colour, text, end of line
                    var rb = new ByteArrayOutputStream();
                    var r = new DataOutputStream(rb);
                    r.write(new byte[] {1, 0, 1, 1, 2}); r.writeInt(0x0000cc); r.write(5); str(r, i[4]); r.write(6);
                    o.write(i[2].equals("16") ? 16 : 15); str(o, i[3]); o.writeInt(rb.size()); o.write(rb.toByteArray()); }
                default -> { // ball
                    o.write(switch (i[4]) { case "4" -> 4; case "6" -> 6; case "W" -> 8; default -> 0; });
                    o.writeShort(num(i[2])); o.write(num(i[3])); str(o, i[5]); o.writeInt(0); }
            }
        }
        o.close();
        return bo.toByteArray();
    }

    static String home(Map<Integer, Match> ms) {
        var b = new StringBuilder("<img src=\"" + BLANK + "\"> <b>CricketCast</b><br><table width=\"100%\">");
        for (Match m : ms.values()) {
            String[] f = m.f;
            b.append("<tr bgcolor=\"#dde8ff\"><td colspan=\"2\"><b>").append(esc(team(f, 2) + " v " + team(f, 5)))
             .append("</b></td></tr><tr><td colspan=\"2\">").append(esc(f[8] + " ov, " + f[9]))
             .append("</td></tr><tr><td><a href=\"match:").append(f[1]).append("\">Live</a></td><td><a href=\"score:")
             .append(f[1]).append("\">Scorecard</a></td></tr>");
        }
        return page("CricketCast", b + "</table><hr><a href=\"app:settings\">Settings</a><br><a href=\"app:exit\">Exit</a>");
    }

    static String setup(String tz) {
        int cur = 0;
        try { cur = Integer.parseInt(tz.split("\\+")[0].strip()); } catch (Exception e) {}
        var zs = new TreeSet<Integer>();
        for (int z : ZONES) zs.add(z);
        zs.add(cur);
        var b = new StringBuilder("<b>Settings</b><br>Time zone:<br><form action=\"app:setup\"><select name=\"tzoffset\">");
        for (int z : zs) {
            int a = Math.abs(z);
            b.append("<option value=\"").append(z).append(z == cur ? "\" selected=\"selected\">" : "\">")
             .append(String.format("UTC%s%02d:%02d", z < 0 ? "-" : "+", a / 3600, a % 3600 / 60)).append("</option>");
        }
        return page("Settings", b + "</select><br><input type=\"submit\" value=\"Save\"></form>");
    }

    static String scores(Map<Integer, Match> ms, String id) {
        Match m = null;
        try { m = ms.get(num(id)); } catch (Exception e) {}
        if (m == null) return page("Scorecard", "<b>Scorecard</b><br>There is no match " + esc(id) + ".");
        String[] f = m.f;
        var b = new StringBuilder("<b>Scorecard</b><table width=\"100%\"><tr bgcolor=\"#dde8ff\"><td><b>Team</b></td><td><b>Score</b></td></tr>");
        b.append("<tr><td>").append(esc(f[2])).append("</td><td>").append(esc(f[3] + "/" + f[4]))
         .append("</td></tr><tr><td>").append(esc(f[5])).append("</td><td>").append(esc(f[6] + "/" + f[7]))
         .append("</td></tr><tr><td>Overs</td><td>").append(esc(f[8])).append("</td></tr><tr><td colspan=\"2\">")
         .append(esc(f[9])).append("</td></tr><tr bgcolor=\"#dde8ff\"><td colspan=\"2\"><b>Balls</b></td></tr>");
        for (String[] i : m.items)
            if (i[0].equals("ball"))
                b.append("<tr><td width=\"30\">").append(i[2]).append('.').append(i[3]).append("</td><td>")
                 .append(esc(i[5])).append("</td></tr>");
        return page("Scorecard", b + "</table><br><a href=\"match:" + f[1] + "\">Live</a>");
    }

    static String team(String[] f, int i) { return f[i] + " " + f[i + 1] + "/" + f[i + 2]; }
    static String page(String t, String body) { return "<html><head><title>" + t + "</title></head><body>" + body + "</body></html>"; }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static int num(String s) { return Integer.parseInt(s.strip()); }
    static int hex(String s) { return Integer.parseInt(s.strip().replace("#", ""), 16); }

    static String param(String q, String k) {
        if (q != null) for (String p : q.split("&")) if (p.startsWith(k + "=")) return p.substring(k.length() + 1);
        return "";
    }

    static void str(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        o.writeShort(b.length); o.write(b);
    }

    static void html(HttpExchange x, String s) throws IOException {
        send(x, 200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
