/*
 * Stand-in for the SalaryConnect web service (not served for this build): the methods on attendance —
 * check-in/out, one person's days and month, the team dashboards and grids (one query each, scoped by role),
 * check-out approvals, reward points and the monthly salary. Every count is made from the stored days.
 */
package webservice;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static webservice.SalaryConnectServer.Call;
import static webservice.SalaryConnectServer.fail;
import static webservice.SalaryConnectServer.ok;
import static webservice.SalaryConnectServer.on;
import static webservice.SalaryConnectServer.row;
import static webservice.SalaryConnectServer.rows;

final class AttendanceMethods {
    /** The counts of a dashboard: each is how many members an action (as the lists take it) selects. */
    private static final String[][] COUNTS = {{"ActiveApprovedByTmCount", "ActiveUser"}, {"PendingApprovedByTmCount", "ApprovalPending"},
            {"DeActiveApprovedByTmCount", "DeActiveUser"}, {"LoginRegisteredCount", "LoginRegistered"},
            {"LoginNotRegisteredCount", "LoginNotRegistered"}, {"TotalPresent", "Present"}, {"TotalNotMarked", "NotMarked"},
            {"TotalPresentNotOnLocationAndNotOnTime", "FarFromLocationAndLateCheckIn"},
            {"TotalPresentOnLocationAndOnTime", "OnLocationAndOnTimeCheckIn"}, {"Late", "LateCheckIn"},
            {"FarFromLocation", "FarFromLocation"}, {"Leave", "OnLeave"}, {"WeeklyOff", "OnWeeklyOff"}};

    static void register() {
        on(AttendanceMethods::checkIn, "CheckInFosAttendance");
        on(AttendanceMethods::checkOut, "CheckOutFosAttendance");
        on(AttendanceMethods::fosMonth, "FosMonthlyAttendanceCount");
        on(AttendanceMethods::month, "MonthWiseAttendance", "MonthWiseAttendanceTM");
        on(AttendanceMethods::range, "GetAttendanceByDateRange", "GetAttendanceByDateRangeTM");
        on(AttendanceMethods::summary, "FosAttendanceSummary", "DistrbutorWiseFosAttendanceSummary", "RMWiseTMAttendanceSummary",
                "TMAttendanceSummary");
        on(AttendanceMethods::cookies, "FosCookiesHistory");
        // Today over the caller's FOS (or TMs): home tiles / counts with ActionType=ALL, else the members an action selects.
        on(c -> team(c, "B", false), "DistributorDashBoardFosAttendanceCount", "TMDashBoardFosAttendanceCount",
                "RMDashBoardFosAttendanceCount", "ZMDashBoardFosAttendanceCount", "DistributorWiseFosTodayAttendanceList",
                "TMWiseFosTodayAttendanceList", "RMWiseFosTodayAttendanceList", "ZMWiseFosTodayAttendanceList", "FosTodayAttendanceList");
        on(c -> team(c, "B", true), "DistributorDashBoardFosAttendanceCountNew1", "TMDashBoardFosAttendanceCountNew1",
                "RMDashBoardFosAttendanceCountNew1", "ZMDashBoardFosAttendanceCountNew1");
        on(c -> team(c, "D", true), "TMAttendanceRMDashBoardFosAttendanceCountNew1", "TMAttendanceZMDashBoardFosAttendanceCountNew1");
        // The month's grids: people of one role under the caller or a named one, with their FOS's (or TMs') attendance.
        on(c -> grid(c, "B", "B", "DistrbutorNo"), "DistrbutorAttendanceSummary", "TMWiseDistrbutorAttendanceSummary",
                "RMTMWiseDistrbutorAttendanceSummary", "ZMRMTMWiseDistrbutorAttendanceSummary");
        on(c -> grid(c, "C", "B", "TMNo"), "TMDistrbutorAttendanceSummary", "RMTMDistrbutorAttendanceSummary",
                "ZMRMTMDistrbutorAttendanceSummary");
        on(c -> grid(c, "D", "B", "RMNo"), "RMAttendanceSummary", "ZMRMAttendanceSummary");
        on(c -> grid(c, "E", "B"), "ZMAttendanceSummary");
        on(c -> grid(c, "D", "D", "RMNo"), "TMAttendanceRMAttendanceSummary", "TMAttendanceTMZMAttendanceSummary");
        on(c -> grid(c, "E", "D"), "TMAttendanceZMAttendanceSummary");
        on(c -> today(c, "C", "TMNo"), "TMWiseViewAttendance", "RMWiseTMWiseDistributorWiseViewAttendance");
        on(c -> today(c, "D"), "RMWiseTMWiseViewAttendance");
        on(AttendanceMethods::requests, "GetAttendanceForApprovalByDistributor", "GetAttendanceForApprovalByTM");
        on(AttendanceMethods::verifyRequest, "ApproveAndDeclineCheckOutByTM1");
        on(AttendanceMethods::salary, "FOSSalary");
    }

    // ---- own check-in / check-out ---------------------------------------------------------

    private static String now() { return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")); }

    /** Fields: std, Latitude, Longitude. */
    private static Map<String, Object> checkIn(Call c) {
        LocalDate today = Db.today();
        if (c.db.att(c.me, today) != null) return fail("Attendance is already marked for today");
        if (!Db.active(c.me)) return fail("Your account is not active");
        Db.Att a = new Db.Att();
        a.AId = c.db.nextId();
        a.MobileNo = c.me.MobileNo;
        a.Date = today.toString();
        a.InTime = now();
        a.Latitude = c.p("Latitude");
        a.Longitude = c.p("Longitude");
        c.db.attendance.add(a);
        Db.Day d = c.db.day(c.me, today);
        if (!d.isLate && !d.far && d.distance >= 0) {
            Db.CookiePoint p = new Db.CookiePoint();
            p.MobileNo = c.me.MobileNo;
            p.Date = a.Date;
            p.PointType = "On time & on location";
            p.Runs = "10";
            c.db.cookies.add(p);
        }
        return ok("Check-in marked at " + a.InTime + (d.isLate ? ", late by " + d.late + " minutes" : "")
                + (d.far ? ", " + d.distance + " m from your office" : ""));
    }

    /** Fields: std, LatitudeOut, LongitudeOut. Far from the office it waits for approval. */
    private static Map<String, Object> checkOut(Call c) {
        Db.Att a = c.db.att(c.me, Db.today());
        if (a == null) return fail("Check-in first");
        if (!a.OutTime.isEmpty()) return fail("Check-out is already marked for today");
        String lat = c.p("LatitudeOut"), lng = c.p("LongitudeOut");
        Db.User t = c.db.timing(c.me);
        int m = Db.metres(lat, lng, t.Latitude, t.Longitude);
        if (m > Db.intOr(t.MaxDistance, 200)) {
            Db.AttRequest r = new Db.AttRequest();
            r.Id = c.db.nextId();
            r.AId = a.AId;
            r.EmpId = c.me.MobileNo;
            r.OutTime = now();
            r.LatitudeOut = lat;
            r.LongitudeOut = lng;
            c.db.attendanceRequests.add(r);
            return ok("You are " + m + " m from your office: check-out sent for approval");
        }
        a.OutTime = now();
        a.LatitudeOut = lat;
        a.LongitudeOut = lng;
        return ok("Check-out marked at " + a.OutTime);
    }

    // ---- one person -----------------------------------------------------------------------

    /** Month (a name, or a number) and Year; this month when they are not given. */
    static LocalDate month(String month, String year) {
        LocalDate d = Db.today().withDayOfMonth(1);
        try {
            d = d.withMonth(month.matches("\\d+") ? Db.num(month) : Month.valueOf(month.trim().toUpperCase(Locale.ROOT)).getValue());
            d = d.withYear(Db.num(year));
        } catch (RuntimeException e) {
            // the part not given stays as this month's
        }
        return d;
    }

    /** Whether an action of the lists (ActiveUser, Present, LateCheckIn, ...) selects a member on a day. */
    static boolean selects(String action, Db.User u, Db.Day d) {
        switch (action) {
            case "ActiveUser": return Db.active(u);
            case "ApprovalPending": return "0".equals(u.UserApprovedStatus);
            case "DeActiveUser": return "2".equals(u.UserApprovedStatus);
            case "LoginRegistered": return !u.DeviceId.isEmpty();
            case "LoginNotRegistered": return u.DeviceId.isEmpty();
            case "Present": return d.present();
            case "Absent": return "Absent".equals(d.status);
            case "NotMarked": return Db.active(u) && d.status.isEmpty();
            case "OnLeave": return "Leave".equals(d.status);
            case "OnWeeklyOff": return d.off();
            case "FarFromLocationAndLateCheckIn": return d.present() && d.far && d.isLate;
            case "FarFromLocation": return d.present() && d.far;
            case "LateCheckIn": return d.present() && d.isLate;
            case "OnLocationAndOnTimeCheckIn": return d.present() && !d.far && !d.isLate;
            default: return true;
        }
    }

    private static int count(List<Db.Day> days, String action) {
        int n = 0;
        for (Db.Day d : days) if (selects(action, d.u, d)) n++;
        return n;
    }

    private static Map<String, Object> dayRows(List<Db.Day> days, String action) {
        List<Db.Row> out = new ArrayList<>();
        for (Db.Day d : days) if (selects(action, d.u, d)) out.add(d.row());
        return rows(out);
    }

    /** ActionType=ALL: the FOS home tiles for this month; else that month's days an action selects. */
    private static Map<String, Object> fosMonth(Call c) {
        Db.User u = c.who("DSTMobileNo");
        if (!c.p("ActionType").equalsIgnoreCase("ALL"))
            return dayRows(c.db.monthSoFar(u, month(c.p("Month"), c.p("Year"))), c.p("ActionType"));
        LocalDate today = Db.today();
        List<Db.Day> days = c.db.monthSoFar(u, today);
        int remaining = 0, runs = 0;
        for (Db.Day d : c.db.days(u, today.plusDays(1), today.withDayOfMonth(today.lengthOfMonth())))
            if (d.status.isEmpty()) remaining++;
        for (Db.CookiePoint p : c.db.cookies)
            if (p.MobileNo.equals(u.MobileNo) && p.Date.startsWith(today.toString().substring(0, 7))) runs += Db.intOr(p.Runs, 0);
        return row(new Db.Row().with("TotalPresent", count(days, "Present")).with("TotalAbsent", count(days, "Absent"))
                .with("Late", count(days, "LateCheckIn")).with("FarFromLocationLate", count(days, "FarFromLocation"))
                .with("Remaining", remaining).with("Cookies", runs));
    }

    private static Map<String, Object> month(Call c) {
        return dayRows(c.db.monthSoFar(c.who("DSTMobileNo", "TMMobileNo"), month(c.p("Month"), c.p("Year"))), c.p("ActionType"));
    }

    private static Map<String, Object> range(Call c) {
        LocalDate from = Db.date(c.p("AttendanceFrom")), to = Db.date(c.p("AttendanceTo"));
        if (from == null || to == null || to.isBefore(from)) return fail("Select a valid date range");
        return dayRows(c.db.days(c.who("EmployeeId", "TMMobileNo", "DSTMobileNo"), from, to.isAfter(Db.today()) ? Db.today() : to), "");
    }

    /** One person's month (of MonthDate) in figures. */
    private static Map<String, Object> summary(Call c) {
        Db.User u = c.who("DSTMobileNo", "TMMobileNo");
        LocalDate m = Db.date(c.p("MonthDate"));
        List<Db.Day> days = c.db.monthSoFar(u, m == null ? Db.today() : m);
        int half = 0;
        for (Db.Day d : days) if (d.present() && d.halfDay) half++;
        return row(new Db.Row().with("TotalMonthDays", (m == null ? Db.today() : m).lengthOfMonth())
                .with("ActiveDays", days.size() - count(days, "OnWeeklyOff")).with("WeeklyOfCount", count(days, "OnWeeklyOff"))
                .with("TotalAbsent", count(days, "Absent")).with("TotalPresent", count(days, "Present"))
                .with("OnLocation", count(days, "Present") - count(days, "FarFromLocation")).with("FarFromLocation", count(days, "FarFromLocation"))
                .with("NotOnTimeLate", count(days, "LateCheckIn")).with("OnTime", count(days, "Present") - count(days, "LateCheckIn"))
                .with("TotalPresentNotOnLocationAndNotOnTime", count(days, "FarFromLocationAndLateCheckIn"))
                .with("TotalPresentOnLocationAndOnTime", count(days, "OnLocationAndOnTimeCheckIn"))
                .with("FullDayPresent", count(days, "Present") - half).with("HalfDayMarked", half)
                .with("OnLeave", count(days, "OnLeave")).with("EmpId", u.MobileNo));
    }

    private static Map<String, Object> cookies(Call c) {
        List<Db.Row> out = new ArrayList<>();
        for (Db.CookiePoint p : c.db.cookies)
            if (p.MobileNo.equals(c.me.MobileNo))
                out.add(0, new Db.Row().with("Attendance_Date", Db.show(p.Date)).with("PointType", p.PointType).with("Runs", Db.intOr(p.Runs, 0)));
        return rows(out);
    }

    // ---- the team -------------------------------------------------------------------------

    /** Today over the caller's members of one role: ActionType=ALL gives one row of counts, any other the members it selects. */
    private static Map<String, Object> team(Call c, String type, boolean counts) {
        List<Db.Day> days = new ArrayList<>();
        for (Db.User u : c.db.below(c.me, type)) days.add(c.db.day(u, Db.today()));
        String action = c.p("ActionType");
        if (action.equalsIgnoreCase("ALL")) {
            Db.Row r = new Db.Row();
            if (counts) {
                r.with("AllFosCount", days.size()).with("AllTMCount", days.size());
                for (String[] k : COUNTS) r.with(k[0], count(days, k[1]));
            } else {
                r.with("FosCount", count(days, "ActiveUser")).with("TotalPresent", count(days, "Present"))
                        .with("TotalAbsent", count(days, "NotMarked")).with("Late", count(days, "LateCheckIn"))
                        .with("FarFromLocationLate", count(days, "FarFromLocation"));
            }
            return row(r);
        }
        List<Db.Row> out = new ArrayList<>();
        for (Db.Day d : days) if (selects(action, d.u, d)) out.add(c.db.userRow(d.u).with(d.row()));
        return rows(out);
    }

    /**
     * People of one role under the caller (or under the one a field names), each with the month's attendance of the
     * members of role "of" under them (or their own): TotalPresent days, Percentage of expected days, ActiveEmploye.
     */
    private static Map<String, Object> grid(Call c, String type, String of, String... scope) {
        LocalDate m = Db.date(c.p("MonthDate"));
        List<Db.Row> out = new ArrayList<>();
        for (Db.User u : c.db.below(c.who(scope), type)) {
            List<Db.User> members = type.equals(of) ? Collections.singletonList(u) : c.db.below(u, of);
            int present = 0, expected = 0, active = 0;
            for (Db.User x : members) {
                if (!Db.active(x)) continue;
                active++;
                List<Db.Day> days = c.db.monthSoFar(x, m == null ? Db.today() : m);
                present += count(days, "Present");
                expected += count(days, "Present") + count(days, "Absent") + count(days, "OnLeave");
            }
            out.add(c.db.userRow(u).with("TotalPresent", present).with("ActiveEmploye", active)
                    .with("Percentage", expected == 0 ? 0 : present * 100 / expected));
        }
        return rows(out);
    }

    /** People of one role under the caller (or a named one) with today's present and absent counts of the FOS under them. */
    private static Map<String, Object> today(Call c, String type, String... scope) {
        List<Db.Row> out = new ArrayList<>();
        for (Db.User u : c.db.below(c.who(scope), type)) {
            List<Db.Day> days = new ArrayList<>();
            for (Db.User x : c.db.below(u, "B")) if (Db.active(x)) days.add(c.db.day(x, Db.today()));
            out.add(c.db.userRow(u).with("TotalPresent", count(days, "Present")).with("TotalAbsent", count(days, "NotMarked")));
        }
        return rows(out);
    }

    // ---- check-out approvals --------------------------------------------------------------

    private static Map<String, Object> requests(Call c) {
        List<Db.Row> out = new ArrayList<>();
        List<Db.User> team = c.db.below(c.me, null);
        for (Db.AttRequest r : c.db.attendanceRequests) {
            Db.User u = c.db.user(r.EmpId);
            Db.Att a = Db.find(c.db.attendance, x -> x.AId.equals(r.AId));
            if (u == null || a == null || !team.contains(u)) continue;
            out.add(0, new Db.Row().with("ApprovedStatus", r.ApprovedStatus).with("RetailerName", u.RetailerName).with("EmpId", u.MobileNo)
                    .with("Attendance_Date", Db.show(a.Date)).with("AttendanceOut_Time", r.OutTime).with("LatitudeOut", r.LatitudeOut)
                    .with("LongitudeOut", r.LongitudeOut).with("Id", r.Id).with("AId", r.AId).with("AttendanceType", r.AttendanceType));
        }
        return rows(out);
    }

    private static Map<String, Object> verifyRequest(Call c) {
        Db.AttRequest r = Db.find(c.db.attendanceRequests, x -> x.Id.equals(c.p("Id")));
        if (r == null) return fail("Request not found");
        if (!"0".equals(r.ApprovedStatus)) return fail("This request is already processed");
        boolean yes = c.p("Status").equalsIgnoreCase("Approve");
        r.ApprovedStatus = yes ? "1" : "2";
        Db.Att a = Db.find(c.db.attendance, x -> x.AId.equals(r.AId));
        if (yes && a != null) {
            a.OutTime = r.OutTime;
            a.LatitudeOut = r.LatitudeOut;
            a.LongitudeOut = r.LongitudeOut;
        }
        return ok(yes ? "Check-out approved" : "Check-out declined");
    }

    // ---- salary ---------------------------------------------------------------------------

    /** A month's pay: BasicSalary for the worked, leave and extra days over the working days, less advance instalments. */
    private static Map<String, Object> salary(Call c) {
        Db.User u = c.who("EmployeeId");
        LocalDate m = month(c.p("Month"), c.p("Year"));
        List<Db.Day> days = c.db.days(u, m, m.withDayOfMonth(m.lengthOfMonth()));
        int working = 0, worked = 0, extra = 0;
        for (Db.Day d : days) {
            boolean off = c.db.weeklyOff(u, d.date) || c.db.holiday(u, d.date);
            if (!off) working++;
            if (d.present() && off) extra++;
            else if (d.present()) worked++;
        }
        int basic = Db.intOr(u.BasicSalary, 0), emi = RequestMethods.instalments(c.db, u, m);
        long earned = working == 0 ? 0 : Math.round((double) basic * (worked + extra + count(days, "OnLeave")) / working);
        return row(new Db.Row().with("TotalDays", days.size()).with("WorkingDays", working).with("WorkedDays", worked)
                .with("BasicSalary", basic).with("AmountPerMonth", emi).with("AbsentDay", count(days, "Absent"))
                .with("ExtraWorkedDays", extra).with("PaidAmount", Math.max(0, earned - emi)));
    }

    private AttendanceMethods() {}
}
