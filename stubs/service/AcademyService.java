// Stand-in for the academy's web service, which is not here: a small working replacement for the
// pages the app calls, JDK only, keeping its state in memory. Start: java stubs/service/AcademyService.java [port]
// (127.0.0.1, port 8080 by default). Members come from members.txt beside it, attachments from files/,
// uploads are stored in uploads/. Settings: -Dversion=<published app version> (1.0),
// -Dwait.minutes=<minutes between arrival and departure> (10).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcademyService {

    static final Path DIR = Files.exists(Paths.get("members.txt")) ? Paths.get("") : Paths.get("stubs", "service");
    static final String VERSION = System.getProperty("version", "1.0");
    static final long WAIT_SECONDS = (long) (Double.parseDouble(System.getProperty("wait.minutes", "10")) * 60);

    static final Map<String, String[]> members = new HashMap<>();
    static final Map<String, LocalDate> checked = new HashMap<>();
    static final Map<String, Visit> visits = new HashMap<>();
    static final Map<String, SmsRecord> smsRecords = new HashMap<>();
    static final Map<String, String> positions = new HashMap<>();
    static int uploads = 0;

    static class Visit {
        LocalDate day;
        LocalDateTime arrival;
        boolean departed;
    }

    static class SmsRecord {
        String name, phone, message;
        boolean sent;
    }

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("members.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.split("\\|");
                members.put(f[0].trim(), f);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AcademyService::handle);
        server.start();
        System.out.println("academy service stand-in on http://127.0.0.1:" + port + "/ with " + members.size() + " members");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = type.startsWith("multipart/") ? new HashMap<>() : form(new String(body, StandardCharsets.ISO_8859_1));
        String answer;
        switch (path) {
            case "/check/rfcheck_mobile_ok.php": answer = check(form.get("numbert")); break;
            case "/check/smsmsg_keypad_ok.php": answer = keypad(form.get("numbert")); break;
            case "/check/smsmsg_update.php": answer = smsSent(form.get("number"), form.get("tel")); break;
            case "/board/positionpush.html": answer = position(form); break;
            case "/bbs/upload_photo.php":
            case "/bbs/upload_movie.php": answer = upload(type, body); break;
            case "/app_version.php": answer = VERSION; break;
            default:
                Path file = DIR.resolve("files").resolve(path.substring(1)).normalize();
                if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(DIR.resolve("files")) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain; charset=UTF-8", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                }
                return;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + answer);
        send(exchange, answer == null ? 400 : 200, "text/plain; charset=UTF-8", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // attendance: first check of the day OK@name, again REOK
    static String check(String number) {
        String[] member = members.get(String.valueOf(number).trim());
        if (member == null) return "checkUnknown";
        if (LocalDate.now().equals(checked.put(member[0], LocalDate.now()))) return "REOK";
        return "OK@" + member[1];
    }

    // attendance with arrival and departure, texting the guardian where the member asks for it
    static String keypad(String number) {
        String[] member = members.get(String.valueOf(number).trim());
        if (member == null) return "checkUnknown";
        LocalDateTime now = LocalDateTime.now();
        Visit visit = visits.get(member[0]);
        boolean arrival = visit == null || !visit.day.equals(now.toLocalDate());
        if (arrival) {
            visit = new Visit();
            visit.day = now.toLocalDate();
            visit.arrival = now;
            visits.put(member[0], visit);
        } else if (visit.departed) {
            return "REOK";
        } else if (now.isBefore(visit.arrival.plusSeconds(WAIT_SECONDS))) {
            return "checkWait";
        } else {
            visit.departed = true;
        }
        String name = member[1], mode = member[2], textFlag = member[3], phone = member[4];
        String message = "[학원] " + name + " 학생이 " + now.format(DateTimeFormatter.ofPattern("HH:mm")) + "에 " + (arrival ? "등원" : "하원") + "하였습니다.";
        String smsNumber = "0";
        if (mode.equals("SMS") && textFlag.equals("1") && !phone.equals("null")) {
            smsNumber = String.valueOf(smsRecords.size() + 1);
            SmsRecord record = new SmsRecord();
            record.name = name;
            record.phone = phone;
            record.message = message;
            smsRecords.put(smsNumber, record);
        }
        return "OK@" + name + "@" + mode + "@" + textFlag + "@" + phone + "@" + message + "@" + (arrival ? "1" : "0") + "@" + smsNumber;
    }

    static String smsSent(String number, String tel) {
        SmsRecord record = smsRecords.get(String.valueOf(number).trim());
        if (record == null || !record.phone.equals(tel)) return "FAIL";
        record.sent = true;
        return "OK";
    }

    static String position(Map<String, String> form) {
        if (form.get("regid") == null || form.get("Lat") == null || form.get("Lng") == null) return null;
        positions.put(form.get("regid"), form.get("Lat") + "," + form.get("Lng"));
        return "OK";
    }

    // multipart upload: the file part is stored under uploads/<savedir>/ and its stored name answered
    static String upload(String type, byte[] body) throws IOException {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String savedir = "";
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String stored = null;
        for (String part : List.of(text.split(java.util.regex.Pattern.quote(boundary)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"savedir\"")) {
                savedir = content.replaceAll("[^A-Za-z0-9_-]", "");
            } else if (headers.contains("filename=\"")) {
                String filename = headers.substring(headers.indexOf("filename=\"") + 10);
                filename = Paths.get(filename.substring(0, filename.indexOf('"'))).getFileName().toString();
                Path dir = DIR.resolve("uploads").resolve(savedir);
                Files.createDirectories(dir);
                stored = (++uploads) + "_" + filename;
                Files.write(dir.resolve(stored), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return stored;
    }
}
