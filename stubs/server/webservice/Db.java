/*
 * Stand-in for the SalaryConnect web service (not served for this build): its records, kept in memory.
 * They start from data.json (class-path resource /webservice/data.json); any string there of the form
 * "today", "today+N" or "today-N" becomes that date (yyyy-MM-dd, or "today+N|PATTERN" for another pattern).
 * Stored dates are yyyy-MM-dd and times HH:mm; what the app sees is derived from them at request time.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Db {
    static final DateTimeFormatter SHOW = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("dd/MMM/yyyy").toFormatter(Locale.ENGLISH);
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Every role in one table; Parent is the next one up (FOS > shop > TM > RM > ZM > HO). */
    static final class User {
        String MobileNo, utype, RetailerName = "", CircleName = "", Parent = "", UserApprovedStatus = "0", DeviceId = "";
        String DOB = "", Gender = "", ismarries = "", anniversarydate = "", Zip = "", State = "", City = "", Area = "",
                DoorNo = "", Street = "", Locality = "", Landmark = "", FamilyNumber = "", FamilyRelation = "";
        String FirstStep = "0", ThirdStep = "0", FourthStep = "0", FifthStep = "0";
        String imagepath = "", ImageApprovedStatus = "", ImageUploadDate = "", IdProof = "", BasicSalary = "";
        String OfficeOpenTime = "", OfficeCloseTime = "", OfficeWeeklyOff = "Sunday", LateTime = "0", MaxDistance = "200",
                Latitude = "", Longitude = "";
        transient String otp = "", familyOtp = "", pendingFamilyNumber = "";
    }
    static final class Att { String AId, MobileNo, Date, InTime = "", OutTime = "", Latitude = "", Longitude = "", LatitudeOut = "", LongitudeOut = "", Status = "Present"; }
    static final class AttRequest { String Id, AId, EmpId, AttendanceType = "CheckOut", OutTime = "", LatitudeOut = "", LongitudeOut = "", ApprovedStatus = "0"; }
    static final class Leave { String Id, MobileNo, StartDate, EndDate, Reason = "", LeaveType = "Leave", VerifyStatus = "Pending", RefId = ""; }
    static final class Holiday { String Id, DistributorNo, HolidayType = "", VerifyStatus = "0"; List<String> Dates = new ArrayList<>(); }
    static final class OfficeTime { String DistributorNo, Date, Open, Close, Reason = ""; }
    static final class Message { String MessageID, Sender, MessageType = "Message", MessageData = "", MessageDate; }
    static final class Recipient { String MessageID, Receiver, MessageRead = "", AcceptDeclineStatus = ""; }
    static final class Concern { String ConcernId, RaisedBy, Subject = "", Concern_Date; }
    static final class ConcernMessage { String ConcernId, SenderMobileNo, Message = "", MessageDate, ImagePath = ""; }
    static final class Advance { String Id, MobileNo, AdvanceAmount, Reason = "", Installment = "1", AddedOn, ApproveStatus = "0"; }
    static final class CookiePoint { String MobileNo, Date, PointType = "", Runs = "0"; }
    static final class Faq { String UserType = "", Question, Answer; }
    static final class PinCode { String PinCode, city, state; }

    List<User> users = new ArrayList<>();
    List<Att> attendance = new ArrayList<>();
    List<AttRequest> attendanceRequests = new ArrayList<>();
    List<Leave> leaves = new ArrayList<>();
    List<Holiday> holidays = new ArrayList<>();
    List<OfficeTime> officeTimes = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    List<Recipient> recipients = new ArrayList<>();
    List<Concern> concerns = new ArrayList<>();
    List<ConcernMessage> concernMessages = new ArrayList<>();
    List<Advance> advances = new ArrayList<>();
    List<CookiePoint> cookies = new ArrayList<>();
    List<Faq> faq = new ArrayList<>();
    List<String> terms = new ArrayList<>(), concernTypes = new ArrayList<>();
    List<PinCode> pinCodes = new ArrayList<>();
    /** s_key to mobile; image id to Base64 JPEG. */
    Map<String, String> sessions = new LinkedHashMap<>(), images = new LinkedHashMap<>();
    String storeVersion = "1.0";
    transient String host = "";
    private transient int seq = 1000;

    static Db load() {
        InputStream in = Db.class.getResourceAsStream("/webservice/data.json");
        if (in == null) throw new IllegalStateException("data.json is not on the class path (/webservice/data.json)");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(relative(JsonParser.parseReader(r)), Db.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?(?:\\|(.+))?");

    private static JsonElement relative(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> x : o.entrySet()) x.setValue(relative(x.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, relative(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = TODAY.matcher(e.getAsString());
            if (m.matches()) {
                LocalDate d = today().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
                return new JsonPrimitive(m.group(2) == null ? d.toString() : d.format(DateTimeFormatter.ofPattern(m.group(2))));
            }
        }
        return e;
    }

    String nextId() { return String.valueOf(++seq); }

    /** The first record that matches, or null. */
    static <T> T find(List<T> records, Predicate<T> match) {
        for (T x : records) if (match.test(x)) return x;
        return null;
    }

    // ---- dates, times, places -------------------------------------------------------------

    static LocalDate today() { return LocalDate.now(); }

    /** yyyy-MM-dd, y-M-d, d/M/yyyy or dd/MMM/yyyy; null when it is none of them. */
    static LocalDate date(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            if (s.matches(".*[A-Za-z].*")) return LocalDate.parse(s.trim(), SHOW);
            String[] p = s.trim().split("[^0-9]+");
            return p[0].length() == 4 ? LocalDate.of(num(p[0]), num(p[1]), num(p[2])) : LocalDate.of(num(p[2]), num(p[1]), num(p[0]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** MM/dd/yyyy, as the profile dialog sends DOB and AniversaryDate. */
    static LocalDate mdy(String s) {
        String[] p = s.trim().split("[^0-9]+");
        try { return LocalDate.of(num(p[2]), num(p[0]), num(p[1])); } catch (RuntimeException e) { return null; }
    }

    static String show(String isoDate) { LocalDate d = date(isoDate); return d == null ? "" : d.format(SHOW); }

    static int num(String s) { return Integer.parseInt(s.trim()); }

    /** Minutes after midnight of an HH:mm time, or -1. */
    static int minutes(String t) {
        try { String[] p = t.trim().split(":"); return num(p[0]) * 60 + num(p[1]); } catch (RuntimeException e) { return -1; }
    }

    static String hm(int minutes) { return minutes < 0 ? "" : String.format("%d:%02d", minutes / 60, minutes % 60); }

    static boolean located(String lat, String lng) {
        return lat != null && lng != null && lat.length() > 3 && lng.length() > 3 && !lat.equals("null") && !lng.equals("null");
    }

    /** Metres between two points (haversine), or -1 when either has no location. */
    static int metres(String lat1, String lng1, String lat2, String lng2) {
        if (!located(lat1, lng1) || !located(lat2, lng2)) return -1;
        try {
            double a1 = Math.toRadians(Double.parseDouble(lat1)), a2 = Math.toRadians(Double.parseDouble(lat2));
            double dLat = a2 - a1, dLng = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dLng / 2), 2);
            return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    String image(String id) { return id == null || id.isEmpty() ? "" : host + "images/" + id + ".jpg"; }

    /** Stores a Base64 upload and gives its id; "" when there is no image. */
    String saveImage(String base64) {
        if (base64 == null || base64.trim().isEmpty() || base64.trim().equals("null")) return "";
        String id = nextId();
        images.put(id, base64.replaceAll("\\s", ""));
        return id;
    }

    // ---- hierarchy ------------------------------------------------------------------------

    User user(String mobile) { return mobile == null ? null : find(users, u -> u.MobileNo.equals(mobile.trim())); }

    /** Everyone under u (not u), of the given utype or of any when type is null. */
    List<User> below(User u, String type) {
        List<User> out = new ArrayList<>();
        for (User x : users) {
            if (x.Parent.equals(u.MobileNo)) {
                if (type == null || type.equals(x.utype)) out.add(x);
                out.addAll(below(x, type));
            }
        }
        return out;
    }

    /** u and everyone under it. */
    List<User> team(User u) {
        List<User> out = new ArrayList<>();
        out.add(u);
        out.addAll(below(u, null));
        return out;
    }

    /** The nearest one above u of the given utype, or null. */
    User up(User u, String type) {
        for (User x = user(u.Parent); x != null; x = user(x.Parent)) if (x.utype.equals(type)) return x;
        return null;
    }

    static boolean active(User u) { return "1".equals(u.UserApprovedStatus); }

    static boolean profileDone(User u) {
        return "1".equals(u.FirstStep) && "1".equals(u.ThirdStep) && "1".equals(u.FourthStep) && "1".equals(u.FifthStep);
    }

    /** Whose working time, weekly off and geofence apply to u: a FOS's shop, else u itself. */
    User timing(User u) {
        User shop = "B".equals(u.utype) ? user(u.Parent) : null;
        return shop != null ? shop : u;
    }

    /** The shop's opening and closing time on a day: a SetOfficeTime override, else its usual times. */
    String[] hours(User t, LocalDate d) {
        OfficeTime o = find(officeTimes, x -> x.DistributorNo.equals(t.MobileNo) && d.toString().equals(x.Date));
        return o == null ? new String[]{t.OfficeOpenTime, t.OfficeCloseTime} : new String[]{o.Open, o.Close};
    }

    boolean weeklyOff(User u, LocalDate d) {
        return timing(u).OfficeWeeklyOff.toLowerCase().contains(d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase());
    }

    boolean holiday(User u, LocalDate d) {
        User t = timing(u);
        for (Holiday h : holidays) if (h.DistributorNo.equals(t.MobileNo) && "1".equals(h.VerifyStatus) && h.Dates.contains(d.toString())) return true;
        return false;
    }

    boolean onLeave(User u, LocalDate d) {
        for (Leave l : leaves) {
            if (l.MobileNo.equals(u.MobileNo) && "Leave".equals(l.LeaveType) && "Approve".equals(l.VerifyStatus)
                    && !d.isBefore(date(l.StartDate)) && !d.isAfter(date(l.EndDate))) return true;
        }
        return false;
    }

    Att att(User u, LocalDate d) { return find(attendance, a -> a.MobileNo.equals(u.MobileNo) && d.toString().equals(a.Date)); }

    // ---- one person's day -----------------------------------------------------------------

    /** What one person's attendance on one day comes to: status, lateness, distances. */
    final class Day {
        final User u;
        final LocalDate date;
        final Att a;
        final String status;
        User store, storeOut;
        int late, distance = -1, distanceOut = -1, worked = -1;
        boolean isLate, far, halfDay;

        Day(User u, LocalDate date) {
            this.u = u;
            this.date = date;
            a = att(u, date);
            if (a != null) status = a.Status;
            else if (onLeave(u, date)) status = "Leave";
            else if (weeklyOff(u, date)) status = "Weekly Off";
            else if (holiday(u, date)) status = "Holiday";
            else status = date.isBefore(today()) ? "Absent" : "";
            User t = timing(u);
            if ("B".equals(u.utype)) store = storeOut = t;
            if (!present()) return;
            store = "B".equals(u.utype) ? t : nearestStore(a.Latitude, a.Longitude);
            storeOut = "B".equals(u.utype) ? t : nearestStore(a.LatitudeOut, a.LongitudeOut);
            if (store != null) distance = metres(a.Latitude, a.Longitude, store.Latitude, store.Longitude);
            if (storeOut != null) distanceOut = metres(a.LatitudeOut, a.LongitudeOut, storeOut.Latitude, storeOut.Longitude);
            String[] hours = hours(t, date);
            int in = minutes(a.InTime), out = minutes(a.OutTime), open = minutes(hours[0]), close = minutes(hours[1]);
            late = in >= 0 && open >= 0 ? Math.max(0, in - open) : 0;
            isLate = late > Math.max(0, intOr(t.LateTime, 0));
            far = distance > intOr(t.MaxDistance, 200);
            worked = in >= 0 && out >= in ? out - in : -1;
            halfDay = worked < 0 || (open >= 0 && close > open && worked * 2 < close - open);
        }

        boolean present() { return "Present".equals(status); }

        boolean off() { return "Weekly Off".equals(status) || "Holiday".equals(status); }

        /** The attendance row every list of days returns (a TM's rows also name the nearest stores). */
        Row row() {
            Att x = a != null ? a : new Att();
            return new Row().with("Attendance_Date", date.format(SHOW)).with("Status", status)
                    .with("Attendance_Time", x.InTime).with("AttendanceOut_Time", x.OutTime)
                    .with("Latitude", x.Latitude).with("Longitude", x.Longitude)
                    .with("LatitudeOut", x.LatitudeOut).with("LongitudeOut", x.LongitudeOut)
                    .with("DistributorLatitude", store == null ? "" : store.Latitude)
                    .with("DistributorLongitude", store == null ? "" : store.Longitude)
                    .with("Distance", distance < 0 ? "" : distance).with("DistanceCheckOut", distanceOut < 0 ? "" : distanceOut)
                    .with("LateMinunts", late).with("UserWorkingHour", hm(worked))
                    .with("NearestStoreLatitudeCheckIn", store == null ? "" : store.Latitude)
                    .with("NearestStoreLongitudeCheckIn", store == null ? "" : store.Longitude)
                    .with("NearestStoreDistanceCheckIn", distance < 0 ? "" : distance)
                    .with("NearestStoreDistanceCheckOut", distanceOut < 0 ? "" : distanceOut)
                    .with("NearestStoreRetailerNameCheckIn", store == null ? "" : store.RetailerName)
                    .with("NearestStoreRetailerNameCheckOut", storeOut == null ? "" : storeOut.RetailerName);
        }
    }

    Day day(User u, LocalDate d) { return new Day(u, d); }

    /** The days from..to (both included), at most a year of them. */
    List<Day> days(User u, LocalDate from, LocalDate to) {
        List<Day> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to) && out.size() < 366; d = d.plusDays(1)) out.add(day(u, d));
        return out;
    }

    /** The month of d, up to today. */
    List<Day> monthSoFar(User u, LocalDate d) {
        LocalDate end = d.withDayOfMonth(d.lengthOfMonth());
        return days(u, d.withDayOfMonth(1), end.isAfter(today()) ? today() : end);
    }

    /** A TM's shop nearest to a point; a TM has no shop of its own. */
    private User nearestStore(String lat, String lng) {
        User best = null;
        int bestM = Integer.MAX_VALUE;
        for (User s : users) {
            int m = "C".equals(s.utype) ? metres(lat, lng, s.Latitude, s.Longitude) : -1;
            if (m >= 0 && m < bestM) { best = s; bestM = m; }
        }
        return best;
    }

    static int intOr(String s, int other) {
        try { return (int) Math.round(Double.parseDouble(s.trim())); } catch (RuntimeException e) { return other; }
    }

    // ---- rows -----------------------------------------------------------------------------

    /** One reply row: every value is a string, as the app reads them all with getString. */
    static final class Row extends LinkedHashMap<String, String> {
        Row with(String k, Object v) { put(k, v == null ? "" : String.valueOf(v)); return this; }
        Row with(Map<String, String> more) { putAll(more); return this; }
    }

    private static final Map<String, String> PREFIX = new LinkedHashMap<>();
    static {
        PREFIX.put("C", "Distributor");
        PREFIX.put("D", "TM");
        PREFIX.put("E", "RM");
        PREFIX.put("F", "ZM");
    }

    /** A person as every team list shows them (a shop is DistributorName/No, a TM TMName/No, ...). */
    Row userRow(User u) {
        int open = minutes(u.OfficeOpenTime), close = minutes(u.OfficeCloseTime);
        Row r = new Row().with("RetailerName", u.RetailerName).with("Name", u.RetailerName).with("MobileNo", u.MobileNo)
                .with("utype", u.utype).with("imagepath", image(u.imagepath)).with("UserApprovedStatus", u.UserApprovedStatus)
                .with("BasicSalary", u.BasicSalary).with("OfficeWeeklyOff", u.OfficeWeeklyOff)
                .with("OfficeOpenTime", u.OfficeOpenTime).with("OfficeCloseTime", u.OfficeCloseTime)
                .with("WorkingHours", open < 0 || close <= open ? "" : (close - open) % 60 == 0 ? String.valueOf((close - open) / 60)
                        : String.format(Locale.ROOT, "%.2f", (close - open) / 60.0))
                .with("Latitude", u.Latitude).with("Longitude", u.Longitude)
                .with("Address", String.join(", ", nonEmpty(u.DoorNo, u.Street, u.Area, u.Locality, u.City)))
                .with("FosCount", below(u, "B").size()).with("DistributorCount", below(u, "C").size());
        String p = PREFIX.get(u.utype);
        if (p != null) r.with(p + "Name", u.RetailerName).with(p + "No", u.MobileNo);
        return r;
    }

    /** A FOS or TM with their attendance of today (check-in coordinates replace their own). */
    Row memberRow(User u) {
        Row r = userRow(u);
        return "B".equals(u.utype) || "D".equals(u.utype) ? r.with(day(u, today()).row()) : r;
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        for (String s : parts) if (s != null && !s.trim().isEmpty()) out.add(s.trim());
        return out;
    }
}
