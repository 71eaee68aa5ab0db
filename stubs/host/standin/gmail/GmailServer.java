/*
 * Stand-in for Gmail's servers, which can't be had here. One mail store (accounts, each with its
 * OAuth token; messages with a Gmail message id, MIME content, flags and labels) served to:
 *  - the Atom inbox feed over HTTPS (mail.google.com:443, /mail/feed/atom/), for a valid
 *    "Authorization: OAuth <token>" only: the account's unread inbox messages;
 *  - IMAP over SSL (imap.gmail.com:993) with AUTHENTICATE XOAUTH2 and the commands JavaMail and
 *    gimap send on the app's paths, where copying a message to the trash takes it out of the inbox
 *    as Gmail does;
 *  - SMTP with STARTTLS and AUTH XOAUTH2 (smtp.gmail.com:587), keeping each message it accepts.
 * The test JVM's hosts file and trust store (stubs/hosts, stubs/gmail.jks) point those names at
 * 127.0.0.1 and trust its certificate. GmailLabelsProvider answers the Gmail app's unread counts
 * from the same store.
 */
package standin.gmail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class GmailServer {

    public static final String INBOX = "INBOX";
    public static final String TRASH = "[Gmail]/Trash";

    /** One stored message. */
    public static final class Mail {
        public final String account;
        public final long id;
        public final byte[] raw;
        public final MimeMessage mime;
        public final Set<String> flags = Collections.synchronizedSet(new LinkedHashSet<String>());
        public final Set<String> labels = Collections.synchronizedSet(new LinkedHashSet<String>());

        Mail(String account, long id, byte[] raw) throws Exception {
            this.account = account;
            this.id = id;
            this.raw = raw;
            this.mime = new MimeMessage(SESSION, new java.io.ByteArrayInputStream(raw));
            labels.add(INBOX);
        }

        public boolean isSeen() {
            return flags.contains("\\Seen");
        }

        boolean isUnreadInInbox() {
            return !isSeen() && labels.contains(INBOX);
        }
    }

    private static final Session SESSION = Session.getInstance(new java.util.Properties());
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private static final List<Mail> mails = new CopyOnWriteArrayList<Mail>();
    private static final List<MimeMessage> sent = new CopyOnWriteArrayList<MimeMessage>();
    private static boolean started;
    private static final AtomicInteger openSmtp = new AtomicInteger();

    private GmailServer() {
    }

    /** Starts the three servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) return;
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(System.getProperty("javax.net.ssl.trustStore")))) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");

        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/mail/feed/atom", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String account = auth != null && auth.startsWith("OAuth ") ? accountOf(auth.substring(6)) : null;
            byte[] body = account == null ? "Unauthorized".getBytes(StandardCharsets.UTF_8) : feed(account).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(account == null ? 401 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();

        serve(context.getServerSocketFactory().createServerSocket(993, 50, local), s -> new Imap(s).run());
        serve(new ServerSocket(587, 50, local), s -> {
            openSmtp.incrementAndGet();
            try {
                new Smtp(s, context).run();
            } finally {
                openSmtp.decrementAndGet();
            }
        });
        started = true;
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private static void serve(ServerSocket server, Handler handler) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (Exception e) {
                            // the client went away
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Empties the store. */
    public static void reset() {
        tokens.clear();
        mails.clear();
        sent.clear();
    }

    public static void addAccount(String account, String token) {
        tokens.put(account, token);
    }

    /** Puts a message into the account's inbox, unread. */
    public static Mail deliver(String account, long gmailId, MimeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        Mail mail = new Mail(account, gmailId, out.toByteArray());
        mails.add(mail);
        return mail;
    }

    public static Mail mail(long gmailId) {
        for (Mail m : mails)
            if (m.id == gmailId) return m;
        return null;
    }

    /** SMTP sessions that the client has not yet ended with QUIT or by closing its socket. */
    public static int openSmtpConnections() {
        return openSmtp.get();
    }

    /** The messages accepted by the SMTP server, in order. */
    public static List<MimeMessage> sent() {
        return sent;
    }

    public static int unreadInboxCount(String account) {
        int n = 0;
        for (Mail m : mails)
            if (m.account.equals(account) && m.isUnreadInInbox()) n++;
        return n;
    }

    private static String accountOf(String token) {
        for (Map.Entry<String, String> e : tokens.entrySet())
            if (e.getValue().equals(token)) return e.getKey();
        return null;
    }

    private static boolean validXoauth2(String base64, String[] user) {
        String s = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("user=([^\u0001]*)\u0001auth=Bearer ([^\u0001]*)\u0001\u0001").matcher(s);
        if (!m.matches()) return false;
        user[0] = m.group(1);
        return m.group(2).equals(tokens.get(m.group(1)));
    }

    // ---------------------------------------------------------------- feed

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String atomDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    /** The first text/plain part of a message, or its only text part. */
    static String plainText(MimePart part) throws Exception {
        ContentType ct = new ContentType(part.getContentType());
        if (ct.match("text/*")) return new String(body(part), charset(ct));
        if (!ct.match("multipart/*")) return "";
        MimeMultipart mp = multipart(part);
        for (int i = 0; i < mp.getCount(); i++)
            if (mp.getBodyPart(i).isMimeType("text/plain")) return plainText((MimePart) mp.getBodyPart(i));
        return mp.getCount() > 0 ? plainText((MimePart) mp.getBodyPart(0)) : "";
    }

    private static String charset(ContentType ct) {
        return ct.getParameter("charset") == null ? "US-ASCII" : ct.getParameter("charset");
    }

    private static String feed(String account) throws IOException {
        List<Mail> unread = new ArrayList<Mail>();
        for (Mail m : mails)
            if (m.account.equals(account) && m.isUnreadInInbox()) unread.add(0, m);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">\n");
        sb.append("<title>Gmail - Inbox for ").append(xml(account)).append("</title>\n");
        sb.append("<tagline>New messages in your Gmail Inbox</tagline>\n");
        sb.append("<fullcount>").append(unread.size()).append("</fullcount>\n");
        sb.append("<link rel=\"alternate\" href=\"https://mail.google.com/mail\" type=\"text/html\" />\n");
        sb.append("<modified>").append(atomDate(new Date())).append("</modified>\n");
        try {
            for (Mail m : unread) {
                InternetAddress from = (InternetAddress) m.mime.getFrom()[0];
                String text = plainText(m.mime).trim();
                String date = atomDate(m.mime.getSentDate());
                sb.append("<entry>\n<title>").append(xml(m.mime.getSubject())).append("</title>\n");
                sb.append("<summary>").append(xml(text.length() > 100 ? text.substring(0, 100) : text)).append("</summary>\n");
                sb.append("<link rel=\"alternate\" href=\"").append(xml("https://mail.google.com/mail?account_id=" + account
                        + "&message_id=" + Long.toHexString(m.id) + "&view=conv&extsrc=atom")).append("\" type=\"text/html\" />\n");
                sb.append("<modified>").append(date).append("</modified>\n<issued>").append(date).append("</issued>\n");
                sb.append("<id>tag:gmail.google.com,2004:").append(m.id).append("</id>\n");
                sb.append("<author>\n<name>").append(xml(from.getPersonal())).append("</name>\n<email>")
                        .append(xml(from.getAddress())).append("</email>\n</author>\n</entry>\n");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return sb.append("</feed>\n").toString();
    }

    // ---------------------------------------------------------------- MIME helpers

    static byte[] bytes(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** The raw (still encoded) content of a message or body part. */
    private static byte[] body(MimePart part) throws Exception {
        return bytes(part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream() : ((javax.mail.internet.MimeBodyPart) part).getRawInputStream());
    }

    private static MimeMultipart multipart(MimePart part) throws Exception {
        return new MimeMultipart(new ByteArrayDataSource(body(part), part.getContentType()));
    }

    private static int headerEnd(byte[] raw) {
        for (int i = 0; i + 3 < raw.length; i++)
            if (raw[i] == '\r' && raw[i + 1] == '\n' && raw[i + 2] == '\r' && raw[i + 3] == '\n') return i + 4;
        return raw.length;
    }

    // ---------------------------------------------------------------- IMAP

    /** A text protocol connection: CRLF-ended lines in and out. */
    private abstract static class Connection {
        protected Socket socket;
        protected InputStream in;
        protected OutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        protected String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                if (c != '\r') line.write(c);
            return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
        }

        protected void send(String s) throws IOException {
            out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static final class Imap extends Connection {
        private String account;
        private String folder;
        private List<Mail> selected = new ArrayList<Mail>();
        private boolean readOnly;

        Imap(Socket socket) throws IOException {
            super(socket);
        }

        void run() throws Exception {
            send("* OK Gmail stand-in ready");
            String line;
            while ((line = readLine()) != null) {
                List<String> t = tokens(line);
                if (t.size() < 2) {
                    send("* BAD empty command");
                    continue;
                }
                String tag = t.get(0);
                String cmd = t.get(1).toUpperCase(Locale.ROOT);
                List<String> args = t.subList(2, t.size());
                if (cmd.equals("LOGOUT")) {
                    send("* BYE LOGOUT Requested");
                    send(tag + " OK bye");
                    return;
                }
                send(tag + " " + command(tag, cmd, args, line));
            }
        }

        private static final String CAPABILITY = "CAPABILITY IMAP4rev1 SASL-IR AUTH=XOAUTH2 X-GM-EXT-1";

        private String command(String tag, String cmd, List<String> args, String line) throws Exception {
            if (cmd.equals("CAPABILITY")) {
                send("* " + CAPABILITY);
                return "OK Thats all she wrote!";
            }
            if (cmd.equals("NOOP")) return "OK Success";
            if (cmd.equals("AUTHENTICATE")) {
                String response = args.size() > 1 ? args.get(1) : null;
                if (response == null) {
                    send("+ ");
                    response = readLine();
                }
                String[] user = new String[1];
                if (!args.get(0).equalsIgnoreCase("XOAUTH2") || !validXoauth2(response, user))
                    return "NO [AUTHENTICATIONFAILED] Invalid credentials (Failure)";
                account = user[0];
                return "OK [" + CAPABILITY + "] " + account + " authenticated (Success)";
            }
            if (account == null) return "BAD not authenticated";
            switch (cmd) {
                case "LIST":
                    list(unquote(args.get(1)));
                    return "OK Success";
                case "SELECT":
                case "EXAMINE":
                    return select(unquote(args.get(0)), cmd.equals("EXAMINE"));
                case "STATUS":
                    return status(unquote(args.get(0)), line);
                case "SEARCH":
                    return search(args);
                case "FETCH":
                    return fetch(args.get(0), String.join(" ", args.subList(1, args.size())));
                case "STORE":
                    return store(args);
                case "COPY":
                    return copy(args.get(0), unquote(args.get(1)));
                case "CLOSE":
                case "UNSELECT":
                    folder = null;
                    selected = new ArrayList<Mail>();
                    return "OK Returned to authenticated state. (Success)";
                case "EXPUNGE":
                    return "OK Success";
                default:
                    return "BAD Unknown command";
            }
        }

        private List<Mail> inFolder(String name) {
            List<Mail> list = new ArrayList<Mail>();
            for (Mail m : mails)
                if (m.account.equals(account) && m.labels.contains(name)) list.add(m);
            return list;
        }

        private void list(String pattern) throws IOException {
            String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("%", "\\E[^/]*\\Q");
            String[][] folders = { { INBOX, "\\HasNoChildren" }, { "[Gmail]", "\\HasChildren \\Noselect" },
                    { TRASH, "\\HasNoChildren \\Trash" } };
            for (String[] f : folders)
                if (f[0].matches(regex)) send("* LIST (" + f[1] + ") \"/\" \"" + f[0] + "\"");
        }

        private String select(String name, boolean examine) throws IOException {
            if (!name.equals(INBOX) && !name.equals(TRASH)) return "NO [NONEXISTENT] Unknown Mailbox: " + name;
            folder = name;
            readOnly = examine;
            selected = inFolder(name);
            send("* FLAGS (\\Answered \\Flagged \\Draft \\Deleted \\Seen)");
            send("* OK [PERMANENTFLAGS (\\Answered \\Flagged \\Draft \\Deleted \\Seen \\*)] Flags permitted.");
            send("* OK [UIDVALIDITY 1] UIDs valid.");
            send("* " + selected.size() + " EXISTS");
            send("* 0 RECENT");
            send("* OK [UIDNEXT " + (mails.size() + 1) + "] Predicted next UID.");
            return "OK [" + (examine ? "READ-ONLY" : "READ-WRITE") + "] " + name + " selected. (Success)";
        }

        private String status(String name, String line) throws IOException {
            List<Mail> list = inFolder(name);
            int unseen = 0;
            for (Mail m : list)
                if (!m.isSeen()) unseen++;
            StringBuilder sb = new StringBuilder();
            Matcher items = Pattern.compile("(MESSAGES|RECENT|UIDNEXT|UIDVALIDITY|UNSEEN)").matcher(line.substring(line.indexOf('(')).toUpperCase(Locale.ROOT));
            while (items.find()) {
                String item = items.group(1);
                long value = item.equals("MESSAGES") ? list.size() : item.equals("UNSEEN") ? unseen
                        : item.equals("UIDNEXT") ? mails.size() + 1 : item.equals("UIDVALIDITY") ? 1 : 0;
                sb.append(sb.length() == 0 ? "" : " ").append(item).append(' ').append(value);
            }
            send("* STATUS \"" + name + "\" (" + sb + ")");
            return "OK Success";
        }

        private String search(List<String> args) throws IOException {
            StringBuilder sb = new StringBuilder("* SEARCH");
            int i = args.indexOf("X-GM-MSGID");
            for (int n = 0; n < selected.size(); n++)
                if (i < 0 || selected.get(n).id == Long.parseLong(args.get(i + 1))) sb.append(' ').append(n + 1);
            send(sb.toString());
            return "OK SEARCH completed (Success)";
        }

        private List<Integer> sequence(String set) {
            List<Integer> seqs = new ArrayList<Integer>();
            for (String range : set.split(",")) {
                String[] ends = range.split(":");
                int from = ends[0].equals("*") ? selected.size() : Integer.parseInt(ends[0]);
                int to = ends.length == 1 ? from : ends[1].equals("*") ? selected.size() : Integer.parseInt(ends[1]);
                for (int n = Math.min(from, to); n <= Math.max(from, to); n++)
                    if (n >= 1 && n <= selected.size()) seqs.add(n);
            }
            return seqs;
        }

        private String store(List<String> args) throws IOException {
            String mode = args.get(1).toUpperCase(Locale.ROOT);
            List<String> flags = new ArrayList<String>();
            for (String f : args.subList(2, args.size()))
                flags.add(f.replace("(", "").replace(")", ""));
            for (int n : sequence(args.get(0))) {
                Mail m = selected.get(n - 1);
                if (mode.startsWith("FLAGS")) m.flags.clear();
                if (mode.startsWith("-")) m.flags.removeAll(flags);
                else m.flags.addAll(flags);
                if (!mode.endsWith(".SILENT")) send("* " + n + " FETCH (FLAGS (" + String.join(" ", m.flags) + "))");
            }
            return "OK Success";
        }

        private String copy(String set, String target) {
            if (!target.equals(INBOX) && !target.equals(TRASH)) return "NO [TRYCREATE] No folder " + target;
            for (int n : sequence(set)) {
                Mail m = selected.get(n - 1);
                // in Gmail a message copied to the trash leaves every other label, the inbox too
                if (target.equals(TRASH)) m.labels.clear();
                m.labels.add(target);
            }
            return "OK [COPYUID 1 1 1] (Success)";
        }

        private String fetch(String set, String itemList) throws Exception {
            List<String> items = fetchItems(itemList);
            for (int n : sequence(set)) {
                Mail m = selected.get(n - 1);
                ByteArrayOutputStream resp = new ByteArrayOutputStream();
                resp.write(("* " + n + " FETCH (").getBytes(StandardCharsets.UTF_8));
                boolean first = true;
                boolean seen = false;
                for (String item : items) {
                    if (!first) resp.write(' ');
                    first = false;
                    seen |= fetchItem(m, item, resp);
                }
                if (seen && !readOnly && m.flags.add("\\Seen"))
                    resp.write((" FLAGS (" + String.join(" ", m.flags) + ")").getBytes(StandardCharsets.UTF_8));
                resp.write(")\r\n".getBytes(StandardCharsets.UTF_8));
                out.write(resp.toByteArray());
            }
            out.flush();
            return "OK Success";
        }

        /** Writes one fetch item; returns true when the item marks the message read. */
        private boolean fetchItem(Mail m, String item, ByteArrayOutputStream resp) throws Exception {
            String upper = item.toUpperCase(Locale.ROOT);
            String text;
            if (upper.startsWith("BODY[") || upper.startsWith("BODY.PEEK[")) {
                String section = item.substring(item.indexOf('[') + 1, item.lastIndexOf(']'));
                byte[] data = section(m.raw, section);
                String name = "BODY[" + section + "]";
                Matcher partial = Pattern.compile("<(\\d+)\\.(\\d+)>$").matcher(item);
                if (data != null && partial.find()) {
                    int start = Math.min(Integer.parseInt(partial.group(1)), data.length);
                    int end = Math.min(data.length, start + Integer.parseInt(partial.group(2)));
                    data = java.util.Arrays.copyOfRange(data, start, end);
                    name += "<" + start + ">";
                }
                resp.write(name.getBytes(StandardCharsets.UTF_8));
                if (data == null) {
                    resp.write(" NIL".getBytes(StandardCharsets.UTF_8));
                } else {
                    resp.write((" {" + data.length + "}\r\n").getBytes(StandardCharsets.UTF_8));
                    resp.write(data);
                }
                return !upper.startsWith("BODY.PEEK");
            }
            switch (upper) {
                case "FLAGS": text = "FLAGS (" + String.join(" ", m.flags) + ")"; break;
                case "UID": text = "UID " + (mails.indexOf(m) + 1); break;
                case "RFC822.SIZE": text = "RFC822.SIZE " + m.raw.length; break;
                case "INTERNALDATE": {
                    SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
                    text = "INTERNALDATE \"" + f.format(m.mime.getSentDate()) + "\"";
                    break;
                }
                case "ENVELOPE": text = "ENVELOPE " + envelope(m.mime); break;
                case "BODY":
                case "BODYSTRUCTURE": text = upper + " " + structure(m.mime); break;
                case "X-GM-MSGID":
                case "X-GM-THRID": text = upper + " " + m.id; break;
                case "X-GM-LABELS": text = "X-GM-LABELS (" + (m.labels.contains(INBOX) ? "\"\\\\Inbox\"" : "") + ")"; break;
                default: text = upper + " NIL";
            }
            resp.write(text.getBytes(StandardCharsets.UTF_8));
            return false;
        }

        private static byte[] section(byte[] raw, String section) {
            int end = headerEnd(raw);
            String upper = section.toUpperCase(Locale.ROOT);
            if (upper.isEmpty()) return raw;
            if (upper.equals("HEADER")) return java.util.Arrays.copyOfRange(raw, 0, end);
            if (upper.equals("TEXT")) return java.util.Arrays.copyOfRange(raw, end, raw.length);
            if (upper.startsWith("HEADER.FIELDS (")) {
                List<String> names = java.util.Arrays.asList(upper.substring(15, upper.length() - 1).split(" "));
                StringBuilder sb = new StringBuilder();
                boolean keep = false;
                for (String l : new String(raw, 0, end, StandardCharsets.UTF_8).split("\r\n")) {
                    if (l.isEmpty()) continue;
                    if (!Character.isWhitespace(l.charAt(0)))
                        keep = l.contains(":") && names.contains(l.substring(0, l.indexOf(':')).toUpperCase(Locale.ROOT));
                    if (keep) sb.append(l).append("\r\n");
                }
                return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
            }
            return null;
        }

        /** Splits FETCH items, keeping "BODY[...]<...>" whole. */
        private static List<String> fetchItems(String list) {
            String s = list.trim();
            if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
            List<String> items = new ArrayList<String>();
            int i = 0;
            while (i < s.length()) {
                if (s.charAt(i) == ' ') {
                    i++;
                    continue;
                }
                int start = i;
                while (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '[') i++;
                if (i < s.length() && s.charAt(i) == '[') {
                    i = s.indexOf(']', i) + 1;
                    if (i < s.length() && s.charAt(i) == '<') i = s.indexOf('>', i) + 1;
                }
                items.add(s.substring(start, i));
            }
            return items;
        }
    }

    // ---------------------------------------------------------------- IMAP structures

    private static String nstring(String s) {
        return s == null ? "NIL" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String addresses(Address[] list) {
        if (list == null || list.length == 0) return "NIL";
        StringBuilder sb = new StringBuilder("(");
        for (Address a : list) {
            InternetAddress ia = (InternetAddress) a;
            String addr = ia.getAddress();
            int at = addr.indexOf('@');
            sb.append('(').append(nstring(ia.getPersonal())).append(" NIL ").append(nstring(at < 0 ? addr : addr.substring(0, at)))
                    .append(' ').append(nstring(at < 0 ? null : addr.substring(at + 1))).append(')');
        }
        return sb.append(')').toString();
    }

    private static String envelope(MimeMessage m) throws Exception {
        Address[] from = m.getFrom();
        Address[] replyTo = m.getHeader("Reply-To") == null ? from : m.getReplyTo();
        return "(" + nstring(m.getHeader("Date", null)) + " " + nstring(m.getHeader("Subject", null)) + " " + addresses(from) + " "
                + addresses(from) + " " + addresses(replyTo) + " " + addresses(m.getRecipients(Message.RecipientType.TO)) + " "
                + addresses(m.getRecipients(Message.RecipientType.CC)) + " " + addresses(m.getRecipients(Message.RecipientType.BCC)) + " "
                + nstring(m.getHeader("In-Reply-To", null)) + " " + nstring(m.getMessageID()) + ")";
    }

    private static String parameters(ContentType ct) {
        if (ct.getParameterList() == null || ct.getParameterList().size() == 0) return "NIL";
        StringBuilder sb = new StringBuilder("(");
        for (Enumeration<String> names = ct.getParameterList().getNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            sb.append(sb.length() > 1 ? " " : "").append(nstring(name.toUpperCase(Locale.ROOT))).append(' ').append(nstring(ct.getParameter(name)));
        }
        return sb.append(')').toString();
    }

    /** The BODYSTRUCTURE of a part: text and other single parts, and multiparts of them. */
    private static String structure(MimePart part) throws Exception {
        ContentType ct = new ContentType(part.getContentType());
        if (ct.match("multipart/*")) {
            MimeMultipart mp = multipart(part);
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                sb.append(structure((MimePart) bp));
            }
            return sb.append(' ').append(nstring(ct.getSubType().toUpperCase(Locale.ROOT))).append(' ').append(parameters(ct)).append(" NIL NIL)").toString();
        }
        byte[] body = body(part);
        int lines = 0;
        for (byte b : body)
            if (b == '\n') lines++;
        String encoding = part.getEncoding() == null ? "7BIT" : part.getEncoding().toUpperCase(Locale.ROOT);
        return "(" + nstring(ct.getPrimaryType().toUpperCase(Locale.ROOT)) + " " + nstring(ct.getSubType().toUpperCase(Locale.ROOT)) + " "
                + parameters(ct) + " " + nstring(part.getContentID()) + " " + nstring(part.getDescription()) + " " + nstring(encoding) + " "
                + body.length + (ct.match("text/*") ? " " + lines : "") + ")";
    }

    /** Splits an IMAP command line into words, keeping quoted strings and parenthesised lists together. */
    static List<String> tokens(String line) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ') {
                i++;
                continue;
            }
            int start = i;
            if (c == '"') {
                i++;
                while (i < line.length() && line.charAt(i) != '"') i += line.charAt(i) == '\\' ? 2 : 1;
                i++;
            } else {
                int depth = 0;
                while (i < line.length() && (depth > 0 || line.charAt(i) != ' ')) {
                    if (line.charAt(i) == '(' || line.charAt(i) == '[') depth++;
                    if (line.charAt(i) == ')' || line.charAt(i) == ']') depth--;
                    i++;
                }
            }
            words.add(line.substring(start, Math.min(i, line.length())));
        }
        return words;
    }

    private static String unquote(String s) {
        return s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\") : s;
    }

    // ---------------------------------------------------------------- SMTP

    private static final class Smtp extends Connection {
        private final SSLContext context;

        Smtp(Socket socket, SSLContext context) throws IOException {
            super(socket);
            this.context = context;
        }

        void run() throws Exception {
            send("220 smtp.gmail.com ESMTP stand-in");
            boolean tls = false;
            String account = null;
            String line;
            while ((line = readLine()) != null) {
                String upper = line.toUpperCase(Locale.ROOT);
                if (upper.startsWith("EHLO") || upper.startsWith("HELO")) {
                    send("250-smtp.gmail.com at your service");
                    send("250-8BITMIME");
                    send(tls ? "250 AUTH XOAUTH2" : "250 STARTTLS");
                } else if (upper.startsWith("STARTTLS") && !tls) {
                    send("220 2.0.0 Ready to start TLS");
                    SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(socket, "smtp.gmail.com", 587, true);
                    secure.setUseClientMode(false);
                    secure.startHandshake();
                    socket = secure;
                    in = secure.getInputStream();
                    out = secure.getOutputStream();
                    tls = true;
                } else if (upper.startsWith("AUTH XOAUTH2") && tls) {
                    String[] parts = line.split(" ");
                    String response = parts.length > 2 ? parts[2] : null;
                    if (response == null) {
                        send("334 ");
                        response = readLine();
                    }
                    String[] user = new String[1];
                    if (validXoauth2(response, user)) {
                        account = user[0];
                        send("235 2.7.0 Accepted");
                    } else {
                        send("535 5.7.8 Username and Password not accepted.");
                    }
                } else if (upper.startsWith("MAIL FROM") || upper.startsWith("RCPT TO")) {
                    send(account == null ? "530 5.7.0 Authentication Required." : "250 2.1.0 OK");
                } else if (upper.equals("DATA") && account != null) {
                    send("354 Go ahead");
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while (!(line = readLine()).equals(".")) {
                        data.write((line.startsWith(".") ? line.substring(1) : line).getBytes(StandardCharsets.UTF_8));
                        data.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    }
                    sent.add(new MimeMessage(SESSION, new java.io.ByteArrayInputStream(data.toByteArray())));
                    send("250 2.0.0 OK");
                } else if (upper.startsWith("QUIT")) {
                    send("221 2.0.0 closing connection");
                    return;
                } else if (upper.startsWith("RSET") || upper.startsWith("NOOP")) {
                    send("250 2.0.0 OK");
                } else {
                    send("502 5.5.1 Unrecognized command.");
                }
            }
        }
    }
}
