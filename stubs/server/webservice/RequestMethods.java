/*
 * Stand-in for the SalaryConnect web service (not served for this build): the methods on requests and notes
 * between people — leave, shop holidays and office times, messages and alerts, concerns with their thread,
 * salary advances.
 */
package webservice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static webservice.SalaryConnectServer.Call;
import static webservice.SalaryConnectServer.fail;
import static webservice.SalaryConnectServer.ok;
import static webservice.SalaryConnectServer.on;
import static webservice.SalaryConnectServer.rows;

final class RequestMethods {
    static void register() {
        on(c -> leaves(c, null), "GetFosLeaveDetails");
        on(c -> leaves(c, "B"), "GetFosLeaveDetailsByDistributor", "GetFosLeaveDetailsByTM");
        on(c -> leaves(c, "D"), "GetTMLeaveDetailsByRM");
        on(RequestMethods::insertLeave, "InsertLeave");
        on(RequestMethods::verifyLeave, "VerifyLeaveByTM");
        on(RequestMethods::holidayDates, "GetHolidayDetailsByDistributor", "GetHolidayDetailsByFos", "GetHolidayTMWise", "GetHolidayZMWise");
        on(RequestMethods::insertHoliday, "InsertHoliday");
        on(RequestMethods::officeTime, "SetOfficeTime");
        on(RequestMethods::holidayRequests, "GetHolidayRMWise");
        on(RequestMethods::verifyHoliday, "VerifyHolidayByRM");
        on(RequestMethods::board, "GetMessageBoard", "GetMessageBoardTL1Wise");
        on(RequestMethods::read, "ReadMessage");
        on(RequestMethods::invitation, "AcceptDeclineInvitation");
        on(RequestMethods::send, "InsertMessageByTM", "InsertMessageByRM", "InsertMessageByDistributor", "InsertMessage", "InsertSchedule");
        on(RequestMethods::replyToMessage, "ReplyPostConcernTL1Wise");
        on(c -> alerts(c, "B"), "GetAttentionDistributorWise", "GetAttentionTMWise");
        on(c -> alerts(c, "D"), "GetTMAttendanceAttentionRMWise");
        on(RequestMethods::concernTypes, "ConcernTypes");
        on(RequestMethods::postConcern, "InsertConcerns", "InsertConcernsDistributorWise", "InsertConcernsTL2Wise",
                "InsertConcernsTL3Wise", "InsertConcernsTMWise");
        on(RequestMethods::concerns, "GetConcerns", "GetConcernsByDistributor", "GetConcernsByTM", "GetConcernsByTL3");
        on(RequestMethods::thread, "GetConcernsDetails", "GetConcernsDistributorByDetails", "GetConcernsTMByDetails", "GetConcernsTL3ByDetails");
        on(c -> advances(c, Collections.singletonList(c.me)), "GetAdvanceRequest");
        on(c -> advances(c, c.db.below(c.me, null)), "GetAdvanceRequestByRM");
        on(RequestMethods::insertAdvance, "InsertAdvance");
        on(RequestMethods::approveAdvance, "ApproveAdvanceByRM");
    }

    private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    /** A stored date or date-and-time as the app shows it: dd/MMM/yyyy[ HH:mm]. */
    private static String stamp(String ts) { return Db.show(ts) + (ts.length() > 10 ? ts.substring(10) : ""); }

    private static boolean approve(Call c, String field) { return c.p(field).equalsIgnoreCase("Approve"); }

    // ---- leave ----------------------------------------------------------------------------

    /** Leave of the caller and their team (or of their members of one role), newest first. */
    private static Map<String, Object> leaves(Call c, String type) {
        List<Db.User> people = type == null ? c.db.team(c.me) : c.db.below(c.me, type);
        List<Db.Row> out = new ArrayList<>();
        for (Db.Leave l : c.db.leaves) {
            Db.User u = c.db.user(l.MobileNo);
            if (!people.contains(u)) continue;
            out.add(0, new Db.Row().with("VerifyStatus", l.VerifyStatus).with("RetailerName", u.RetailerName).with("MobileNo", u.MobileNo)
                    .with("StartDate", Db.show(l.StartDate)).with("EnDate", Db.show(l.EndDate))
                    .with("LeaveDays", workingDays(c.db, u, Db.date(l.StartDate), Db.date(l.EndDate))).with("Reason", l.Reason)
                    .with("Id", l.Id).with("LeaveType", l.LeaveType));
        }
        return rows(out);
    }

    private static int workingDays(Db db, Db.User u, LocalDate from, LocalDate to) {
        int n = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) if (!db.weeklyOff(u, d) && !db.holiday(u, d)) n++;
        return n;
    }

    /** Fields: std, StartDate, EndDate (d/M/yyyy or yyyy-MM-dd), Reason, LeaveType ("Leave" or "Cancel Leave"), Id (the leave to cancel). */
    private static Map<String, Object> insertLeave(Call c) {
        Db.Leave l = new Db.Leave();
        if (c.p("LeaveType").toLowerCase().contains("cancel")) {
            Db.Leave old = leave(c.db, c.p("Id"));
            if (old == null || !old.MobileNo.equals(c.me.MobileNo) || !"Leave".equals(old.LeaveType) || !"Approve".equals(old.VerifyStatus))
                return fail("No approved leave to cancel");
            l.LeaveType = "Cancel";
            l.RefId = old.Id;
            l.StartDate = old.StartDate;
            l.EndDate = old.EndDate;
        } else {
            LocalDate from = Db.date(c.p("StartDate")), to = Db.date(c.p("EndDate"));
            if (from == null || to == null || to.isBefore(from) || from.isBefore(Db.today())) return fail("Select valid leave dates");
            if (workingDays(c.db, c.me, from, to) == 0) return fail("The selected days are not working days");
            for (Db.Leave o : c.db.leaves) {
                if (o.MobileNo.equals(c.me.MobileNo) && "Leave".equals(o.LeaveType) && !o.VerifyStatus.equals("Decline")
                        && !o.VerifyStatus.equals("Cancelled") && !to.isBefore(Db.date(o.StartDate)) && !from.isAfter(Db.date(o.EndDate)))
                    return fail("You already have leave on these days");
            }
            l.StartDate = from.toString();
            l.EndDate = to.toString();
        }
        l.Id = c.db.nextId();
        l.MobileNo = c.me.MobileNo;
        l.Reason = c.p("Reason");
        c.db.leaves.add(l);
        return ok("Leave".equals(l.LeaveType) ? "Leave request sent for approval" : "Leave cancellation request sent for approval");
    }

    private static Db.Leave leave(Db db, String id) { return Db.find(db.leaves, l -> l.Id.equals(id)); }

    private static Map<String, Object> verifyLeave(Call c) {
        Db.Leave l = leave(c.db, c.p("Id"));
        if (l == null) return fail("Leave request not found");
        if (!"Pending".equals(l.VerifyStatus)) return fail("This request is already processed");
        l.VerifyStatus = approve(c, "ActionType") ? "Approve" : "Decline";
        if ("Cancel".equals(l.LeaveType) && "Approve".equals(l.VerifyStatus) && leave(c.db, l.RefId) != null)
            leave(c.db, l.RefId).VerifyStatus = "Cancelled";
        return ok("Leave request " + ("Approve".equals(l.VerifyStatus) ? "approved" : "declined"));
    }

    // ---- holidays and office times --------------------------------------------------------

    /** The shops a holiday call is about: a FOS's shop, the caller shop, or the shops under the one DistributorNo names. */
    private static List<Db.User> shops(Call c) {
        Db.User s = c.who("DistributorNo");
        if ("B".equals(s.utype)) s = c.db.user(s.Parent);
        return s == null ? new ArrayList<Db.User>() : "C".equals(s.utype) ? Collections.singletonList(s) : c.db.below(s, "C");
    }

    private static Map<String, Object> holidayDates(Call c) {
        List<Db.User> shops = shops(c);
        List<Db.Row> out = new ArrayList<>();
        for (Db.Holiday h : c.db.holidays) {
            if (!shops.contains(c.db.user(h.DistributorNo)) || "2".equals(h.VerifyStatus)) continue;
            for (String d : h.Dates)
                out.add(new Db.Row().with("HolidayDate", Db.show(d)).with("HolidayType", h.HolidayType)
                        .with("DistributorNo", h.DistributorNo).with("VerifyStatus", h.VerifyStatus));
        }
        return rows(out);
    }

    /** Dates of a comma list, else of FromDate..ToDate. */
    private static List<LocalDate> dates(Call c, String listField) {
        List<LocalDate> out = new ArrayList<>();
        for (String s : c.p(listField).split(",")) if (Db.date(s) != null) out.add(Db.date(s));
        LocalDate from = Db.date(c.p("FromDate")), to = Db.date(c.p("ToDate"));
        if (out.isEmpty() && from != null && to != null)
            for (LocalDate d = from; !d.isAfter(to) && out.size() < 366; d = d.plusDays(1)) out.add(d);
        Collections.sort(out);
        return out;
    }

    private static Map<String, Object> insertHoliday(Call c) {
        if (!"C".equals(c.me.utype)) return fail("Only a shop can add holidays");
        List<LocalDate> dates = dates(c, "HolidayDate");
        if (dates.isEmpty() || c.p("HolidayType").isEmpty()) return fail("Select the dates and enter the occasion");
        if (dates.get(0).isBefore(Db.today())) return fail("Holidays can only be added for coming days");
        Db.Holiday h = new Db.Holiday();
        h.Id = c.db.nextId();
        h.DistributorNo = c.me.MobileNo;
        h.HolidayType = c.p("HolidayType");
        for (LocalDate d : dates) h.Dates.add(d.toString());
        c.db.holidays.add(h);
        return ok("Holiday request for " + dates.size() + " day(s) sent for approval");
    }

    private static Map<String, Object> officeTime(Call c) {
        if (!"C".equals(c.me.utype)) return fail("Only a shop can set its office time");
        int open = Db.minutes(c.p("OfficeOpenTime")), close = Db.minutes(c.p("OfficeCloseTime"));
        List<LocalDate> dates = dates(c, "OfficeDate");
        if (dates.isEmpty() || open < 0 || close <= open) return fail("Select the dates and a closing time after the opening time");
        for (LocalDate d : dates) {
            c.db.officeTimes.removeIf(o -> o.DistributorNo.equals(c.me.MobileNo) && o.Date.equals(d.toString()));
            Db.OfficeTime o = new Db.OfficeTime();
            o.DistributorNo = c.me.MobileNo;
            o.Date = d.toString();
            o.Open = c.p("OfficeOpenTime");
            o.Close = c.p("OfficeCloseTime");
            o.Reason = c.p("Reason");
            c.db.officeTimes.add(o);
        }
        return ok("Working time changed for " + dates.size() + " day(s)");
    }

    private static Map<String, Object> holidayRequests(Call c) {
        List<Db.Row> out = new ArrayList<>();
        boolean one = c.p("ActionType").equalsIgnoreCase("DistributorWise") && !c.p("DistributorNo").isEmpty();
        for (Db.Holiday h : c.db.holidays) {
            Db.User s = c.db.user(h.DistributorNo);
            if (s == null || !c.db.below(c.me, "C").contains(s) || (one && !s.MobileNo.equals(c.p("DistributorNo"))) || h.Dates.isEmpty()) continue;
            out.add(0, new Db.Row().with("VerifyStatus", h.VerifyStatus).with("RetailerName", s.RetailerName).with("DistributorNo", s.MobileNo)
                    .with("FromDate", Db.show(h.Dates.get(0))).with("ToDate", Db.show(h.Dates.get(h.Dates.size() - 1)))
                    .with("HolidayCount", h.Dates.size()).with("HolidayType", h.HolidayType).with("Id", h.Id));
        }
        return rows(out);
    }

    private static Map<String, Object> verifyHoliday(Call c) {
        LocalDate from = Db.date(c.p("FromDate")), to = Db.date(c.p("ToDate"));
        for (Db.Holiday h : c.db.holidays) {
            if (h.DistributorNo.equals(c.p("DistributorNo")) && "0".equals(h.VerifyStatus) && !h.Dates.isEmpty()
                    && h.Dates.get(0).equals(String.valueOf(from)) && h.Dates.get(h.Dates.size() - 1).equals(String.valueOf(to))) {
                h.VerifyStatus = approve(c, "ActionType") ? "1" : "2";
                return ok("Holiday request " + ("1".equals(h.VerifyStatus) ? "approved" : "declined"));
            }
        }
        return fail("Holiday request not found");
    }

    // ---- messages -------------------------------------------------------------------------

    private static Db.Message message(Db db, String id) { return Db.find(db.messages, m -> m.MessageID.equals(id)); }

    private static Db.Recipient recipient(Call c) {
        return Db.find(c.db.recipients, r -> r.MessageID.equals(c.p("MessageID")) && r.Receiver.equals(c.me.MobileNo));
    }

    /** Messages to the caller (of one MessageType when it is given), newest first. */
    private static Map<String, Object> board(Call c) {
        List<Db.Row> out = new ArrayList<>();
        for (Db.Recipient r : c.db.recipients) {
            Db.Message m = message(c.db, r.MessageID);
            if (m == null || !r.Receiver.equals(c.me.MobileNo) || (!c.p("MessageType").isEmpty() && !m.MessageType.equalsIgnoreCase(c.p("MessageType"))))
                continue;
            Db.User from = c.db.user(m.Sender);
            out.add(0, new Db.Row().with("MessageDate", stamp(m.MessageDate)).with("MessageRead", r.MessageRead).with("MessageID", m.MessageID)
                    .with("MessageData", m.MessageData).with("RetailerName", from == null ? "" : from.RetailerName)
                    .with("MessageType", m.MessageType).with("AcceptDeclineStatus", r.AcceptDeclineStatus));
        }
        return rows(out);
    }

    private static Map<String, Object> read(Call c) {
        Db.Recipient r = recipient(c);
        if (r == null) return fail("Message not found");
        r.MessageRead = "R";
        return ok("Message read");
    }

    private static Map<String, Object> invitation(Call c) {
        Db.Recipient r = recipient(c);
        if (r == null) return fail("Invitation not found");
        r.AcceptDeclineStatus = c.p("AcceptDeclineStatus");
        return ok("Invitation " + r.AcceptDeclineStatus.toLowerCase());
    }

    private static Db.Message post(Call c, String type, String text, List<Db.User> to) {
        Db.Message m = new Db.Message();
        m.MessageID = c.db.nextId();
        m.Sender = c.me.MobileNo;
        m.MessageType = type;
        m.MessageData = text;
        m.MessageDate = now();
        c.db.messages.add(m);
        for (Db.User u : to) {
            Db.Recipient r = new Db.Recipient();
            r.MessageID = m.MessageID;
            r.Receiver = u.MobileNo;
            c.db.recipients.add(r);
        }
        return m;
    }

    /** ActionType All / AllFOS / AllTM reaches the caller's whole team / FOS / TMs; else the ReceiverMobileNo list. */
    private static Map<String, Object> send(Call c) {
        String text = c.p("MessageData"), action = c.p("ActionType");
        if (text.isEmpty()) return fail("Enter the message");
        if ("InsertSchedule".equals(c.method))
            text += " (at " + c.p("Place") + " on " + c.p("ScheduleDate") + ", " + c.p("FromTime") + " - " + c.p("ToTime") + ")";
        List<Db.User> to = new ArrayList<>();
        if (action.equalsIgnoreCase("All")) to = c.db.below(c.me, null);
        else if (action.equalsIgnoreCase("AllFOS")) to = c.db.below(c.me, "B");
        else if (action.equalsIgnoreCase("AllTM")) to = c.db.below(c.me, "D");
        else for (String n : c.p("ReceiverMobileNo").split(",")) if (c.db.user(n) != null) to.add(c.db.user(n));
        if (to.isEmpty()) return fail("Select at least one receiver");
        String type = "InsertSchedule".equals(c.method) ? "Invitation" : c.p("MessageType").isEmpty() ? "Message" : c.p("MessageType");
        post(c, type, text, to);
        return ok(type + " sent to " + to.size() + " member(s)");
    }

    private static Map<String, Object> replyToMessage(Call c) {
        Db.Message m = message(c.db, c.p("ID"));
        if (m == null || c.db.user(m.Sender) == null) return fail("Message not found");
        if (c.p("Message").isEmpty()) return fail("Enter the message");
        post(c, "Concern", c.p("Message"), Collections.singletonList(c.db.user(m.Sender)));
        return ok("Reply sent");
    }

    /** BirthdayAlert: members with a birthday in the next 7 days; AttendanceAlert: members with no attendance in 3 days. */
    private static Map<String, Object> alerts(Call c, String type) {
        LocalDate today = Db.today();
        List<Db.Row> out = new ArrayList<>();
        for (Db.User u : c.db.below(c.me, type)) {
            if (!Db.active(u)) continue;
            String last = null;
            if (c.p("ActionType").equalsIgnoreCase("BirthdayAlert")) {
                LocalDate dob = Db.date(u.DOB);
                if (dob == null) continue;
                LocalDate next = dob.withYear(today.getYear());
                if (next.isBefore(today)) next = next.plusYears(1);
                if (next.isAfter(today.plusDays(7))) continue;
                last = Db.show(u.DOB);
            } else {
                LocalDate seen = null;
                for (Db.Att a : c.db.attendance)
                    if (a.MobileNo.equals(u.MobileNo) && (seen == null || Db.date(a.Date).isAfter(seen))) seen = Db.date(a.Date);
                if (seen != null && seen.isAfter(today.minusDays(3))) continue;
                last = seen == null ? "Never" : seen.format(Db.SHOW);
            }
            out.add(new Db.Row().with("RetailerName", u.RetailerName).with("MobileNo", u.MobileNo).with("LastDate", last));
        }
        return rows(out);
    }

    // ---- concerns -------------------------------------------------------------------------

    private static Map<String, Object> concernTypes(Call c) {
        List<Db.Row> out = new ArrayList<>();
        for (String t : c.db.concernTypes) out.add(new Db.Row().with("concerntype", t));
        return rows("concerntypes", out);
    }

    private static Db.Concern concern(Db db, String id) { return Db.find(db.concerns, x -> x.ConcernId.equals(id)); }

    /** ConcernId "0" raises a concern; another adds a reply (text or a Base64 image). */
    private static Map<String, Object> postConcern(Call c) {
        String id = c.p("ConcernId"), image = c.db.saveImage(c.p("ImagePath"));
        Db.Concern x;
        if (id.isEmpty() || id.equals("0")) {
            if (c.p("Subject").isEmpty() || c.p("Message").isEmpty()) return fail("Select the concern type and enter your concern");
            x = new Db.Concern();
            x.ConcernId = c.db.nextId();
            x.RaisedBy = c.me.MobileNo;
            x.Subject = c.p("Subject");
            x.Concern_Date = Db.today().toString();
            c.db.concerns.add(x);
        } else {
            x = concern(c.db, id);
            if (x == null) return fail("Concern not found");
            if (c.p("Message").isEmpty() && image.isEmpty()) return fail("Enter the message");
        }
        Db.ConcernMessage m = new Db.ConcernMessage();
        m.ConcernId = x.ConcernId;
        m.SenderMobileNo = c.me.MobileNo;
        m.Message = c.p("Message");
        m.MessageDate = now();
        m.ImagePath = image;
        c.db.concernMessages.add(m);
        return ok(id.isEmpty() || id.equals("0") ? "Your concern has been submitted" : "Reply sent");
    }

    /** Concerns raised by the caller or anyone in their team, newest first. */
    private static Map<String, Object> concerns(Call c) {
        List<Db.User> team = c.db.team(c.me);
        List<Db.Row> out = new ArrayList<>();
        for (Db.Concern x : c.db.concerns) {
            Db.User u = c.db.user(x.RaisedBy);
            if (!team.contains(u)) continue;
            String first = "";
            for (Db.ConcernMessage m : c.db.concernMessages) if (m.ConcernId.equals(x.ConcernId) && first.isEmpty()) first = m.Message;
            out.add(0, new Db.Row().with("Concern_Date", Db.show(x.Concern_Date)).with("Subject", x.Subject).with("ConcernId", x.ConcernId)
                    .with("Message", first).with("RetailerName", u.RetailerName).with("MobileNo", u.MobileNo));
        }
        return rows(out);
    }

    private static Map<String, Object> thread(Call c) {
        if (concern(c.db, c.p("ConcernId")) == null) return fail("Concern not found");
        List<Db.Row> out = new ArrayList<>();
        for (Db.ConcernMessage m : c.db.concernMessages) {
            if (!m.ConcernId.equals(c.p("ConcernId"))) continue;
            Db.User u = c.db.user(m.SenderMobileNo);
            out.add(new Db.Row().with("SenderMobileNo", m.SenderMobileNo).with("RetailerName", u == null ? "" : u.RetailerName)
                    .with("Message", m.Message).with("MessageDate", stamp(m.MessageDate)).with("ImagePath", c.db.image(m.ImagePath))
                    .with("UserImage", u == null ? "" : c.db.image(u.imagepath)));
        }
        return rows(out);
    }

    // ---- salary advances ------------------------------------------------------------------

    /** What an approved advance takes from the pay of a month: equal parts from the month after it was asked, the rest in the last. */
    static int instalment(Db.Advance a, LocalDate month) {
        if (!"1".equals(a.ApproveStatus)) return 0;
        LocalDate first = Db.date(a.AddedOn).withDayOfMonth(1).plusMonths(1);
        int n = Math.max(1, Db.intOr(a.Installment, 1)), amount = Db.intOr(a.AdvanceAmount, 0), per = Math.round((float) amount / n);
        int k = (month.getYear() * 12 + month.getMonthValue()) - (first.getYear() * 12 + first.getMonthValue());
        return k < 0 || k >= n ? 0 : k == n - 1 ? amount - per * (n - 1) : per;
    }

    /** The instalments of all of u's advances in a month. */
    static int instalments(Db db, Db.User u, LocalDate month) {
        int sum = 0;
        for (Db.Advance a : db.advances) if (a.MobileNo.equals(u.MobileNo)) sum += instalment(a, month);
        return sum;
    }

    private static Map<String, Object> advances(Call c, List<Db.User> people) {
        List<Db.Row> out = new ArrayList<>();
        LocalDate thisMonth = Db.today().withDayOfMonth(1);
        for (Db.Advance a : c.db.advances) {
            Db.User u = c.db.user(a.MobileNo);
            if (!people.contains(u)) continue;
            int n = Math.max(1, Db.intOr(a.Installment, 1)), amount = Db.intOr(a.AdvanceAmount, 0), paid = 0;
            for (LocalDate m = Db.date(a.AddedOn).withDayOfMonth(1); m.isBefore(thisMonth); m = m.plusMonths(1)) paid += instalment(a, m);
            out.add(0, new Db.Row().with("ApproveStatus", a.ApproveStatus).with("MobileNo", u.MobileNo).with("RetailerName", u.RetailerName)
                    .with("utype", u.utype).with("AddedOn", Db.show(a.AddedOn)).with("AdvanceAmount", amount).with("Reason", a.Reason)
                    .with("Id", a.Id).with("Installment", n).with("AmountPerMonth", Math.round((float) amount / n))
                    .with("AmountPaid", paid).with("Remaining", amount - paid));
        }
        return rows(out);
    }

    private static Map<String, Object> insertAdvance(Call c) {
        int amount = Db.intOr(c.p("AdvanceAmount"), 0), n = Db.intOr(c.p("Installment"), 0);
        if (amount <= 0) return fail("Enter a valid amount");
        if (n < 1 || n > 12) return fail("Select 1 to 12 instalments");
        Db.Advance a = new Db.Advance();
        a.Id = c.db.nextId();
        a.MobileNo = c.me.MobileNo;
        a.AdvanceAmount = String.valueOf(amount);
        a.Reason = c.p("Reason");
        a.Installment = String.valueOf(n);
        a.AddedOn = Db.today().toString();
        c.db.advances.add(a);
        return ok("Advance request of Rs." + amount + " sent for approval");
    }

    private static Map<String, Object> approveAdvance(Call c) {
        Db.Advance a = Db.find(c.db.advances, x -> x.Id.equals(c.p("Id")));
        if (a == null) return fail("Advance request not found");
        if (!"0".equals(a.ApproveStatus)) return fail("This request is already processed");
        a.ApproveStatus = approve(c, "ActionType") ? "1" : "2";
        return ok("Advance request " + ("1".equals(a.ApproveStatus) ? "approved" : "declined"));
    }

    private RequestMethods() {}
}
