/*
 * Stand-in for the SalaryConnect web service (not served for this build): the methods on people —
 * sign-in by OTP, the profile wizard, static content, team lists, adding and (de)activating members, face images.
 */
package webservice;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static webservice.SalaryConnectServer.Call;
import static webservice.SalaryConnectServer.fail;
import static webservice.SalaryConnectServer.ok;
import static webservice.SalaryConnectServer.on;
import static webservice.SalaryConnectServer.row;
import static webservice.SalaryConnectServer.rows;

final class PeopleMethods {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register() {
        on(PeopleMethods::sendOtp, "Send_OTP");
        on(PeopleMethods::login, "elasuntara");
        on(PeopleMethods::profile, "Display_Profile");
        on(PeopleMethods::step1, "FirstStepUpdate_Profile");
        on(PeopleMethods::step3, "ThirdStepUpdate_Profile");
        on(PeopleMethods::step4, "FourthStepUpdate_Profile");
        on(PeopleMethods::familyOtp, "UpdateFamilyNumber");
        on(PeopleMethods::familyMatch, "UpdateFamilyNumberMatchOtp");
        on(PeopleMethods::pinCode, "PinCodeDetails");
        on(PeopleMethods::faq, "Faq");
        on(PeopleMethods::terms, "TearmsOfUse");
        // Team lists: the same query, people of one role under the caller or under the one a field names.
        on(c -> members(c, "E"), "ZMWiseRMList");
        on(c -> members(c, "D", "RMNo"), "RMWiseTMList", "ZMWiseRMWiseTMList");
        on(c -> members(c, "C", "TMMobileNo"), "TMWiseDistributorList", "RMWiseTMWiseDistributorListWithFOSCount",
                "ZMWiseRMWiseTMWiseDistributorListWithFOSCount");
        on(c -> members(c, "B", "TMNo"), "DistributorWiseFosList", "TMWiseFOSList", "RMWiseTMWiseFOSList");
        on(c -> members(c, "B", "DistributorNo"), "TMWiseDistributorWiseFOSList", "RMWiseDistributorWiseFOSList");
        on(c -> add(c, "D", "TMNo", c.me), "InsertTMByRM");
        on(c -> add(c, "C", "DistributorMobileNo", c.me), "InsertDistributorByTM");
        on(c -> add(c, "B", "DSTMobileNo", c.who("DistributorMobileNo")), "InsertDSTByTM");
        on(PeopleMethods::updateFos, "UpdateDSTByTM", "UpdateDSTNameByTM");
        on(PeopleMethods::approve, "ApproveTMByRM", "ApproveDistributorAndDSTByTM", "ApproveDistributorAndDSTByRM",
                "UpdateWorkingTimeByTM", "UpdateWorkingTimeByRM");
        on(PeopleMethods::uploadImage, "UpdateDSTImage");
        on(c -> pendingImages(c, "B"), "GetImageForApprovalByTM", "GetImageForApprovalByRM");
        on(c -> pendingImages(c, "D"), "GetImageForApprovalOfTMByRM");
        on(PeopleMethods::verifyImage, "VerifyImageByTM", "VerifyImageOfTMByRM");
    }

    static String otp() { return String.valueOf(1000 + RANDOM.nextInt(9000)); }

    // ---- sign-in --------------------------------------------------------------------------

    private static Map<String, Object> sendOtp(Call c) {
        Db.User u = c.db.user(c.p("xxx"));
        if (u == null) return fail("This mobile number is not registered");
        if ("2".equals(u.UserApprovedStatus)) return fail("Your account has been deactivated");
        if (!Db.active(u)) return fail("Your account is not activated yet");
        u.otp = otp();
        System.out.println("OTP for " + u.MobileNo + ": " + u.otp);
        return ok("OTP has been sent to your mobile number " + u.MobileNo);
    }

    private static Map<String, Object> login(Call c) {
        Db.User u = c.db.user(c.p("xxx"));
        if (u == null || u.otp.isEmpty() || !u.otp.equals(c.p("otp"))) return fail("Invalid OTP");
        u.otp = "";
        c.db.sessions.values().removeIf(u.MobileNo::equals);
        String key = UUID.randomUUID().toString();
        c.db.sessions.put(key, u.MobileNo);
        if (!c.p("DeviceId").isEmpty() && !c.p("DeviceId").equals("null")) u.DeviceId = c.p("DeviceId");
        else if (u.DeviceId.isEmpty()) u.DeviceId = c.p("DeviceType");
        Db.User tm = c.db.up(u, "D"), rm = c.db.up(u, "E");
        Db.Row r = new Db.Row().with("RetailerName", u.RetailerName).with("circlename", u.CircleName).with("utype", u.utype)
                .with("imagepath", c.db.image(u.imagepath)).with("OfficeWeeklyOff", c.db.timing(u).OfficeWeeklyOff)
                .with("TMNo", tm == null ? "" : tm.MobileNo).with("RMNo", rm == null ? u.Parent : rm.MobileNo)
                .with("isprofileupdate", Db.profileDone(u) ? "Y" : "N")
                .with("FirstStep", u.FirstStep).with("ThirdStep", u.ThirdStep).with("FourthStep", u.FourthStep).with("FifthStep", u.FifthStep);
        Map<String, Object> out = rows("User_Detail", Collections.singletonList(r));
        out.put("XCNF2", "Login successful");
        out.put("message", "Login successful");
        out.put("q1", key);
        return out;
    }

    // ---- profile --------------------------------------------------------------------------

    private static Map<String, Object> profile(Call c) {
        Db.User u = c.who("Emp_Id");
        return rows("Welcome_message", Collections.singletonList(new Db.Row().with("RetailerName", u.RetailerName)
                .with("DOB", dmy(u.DOB)).with("ismarries", u.ismarries).with("Gender", u.Gender)
                .with("anniversarydate", dmy(u.anniversarydate)).with("City", u.City).with("Zip", u.Zip).with("State", u.State)
                .with("Area", u.Area).with("DoorNo", u.DoorNo).with("Street", u.Street).with("Locality", u.Locality)
                .with("Landmark", u.Landmark).with("imagepath", c.db.image(u.imagepath)).with("IdProof", c.db.image(u.IdProof))
                .with("FamilyNumber", u.FamilyNumber).with("FamilyRelation", u.FamilyRelation)));
    }

    private static String dmy(String iso) { return Db.date(iso) == null ? "" : Db.date(iso).format(Db.DMY); }

    private static Map<String, Object> step1(Call c) {
        Db.User u = c.who("EmployeeId");
        LocalDate dob = Db.mdy(c.p("DOB")), doa = Db.mdy(c.p("AniversaryDate"));
        if (c.p("RetailerName").isEmpty() || dob == null) return fail("Enter your name and date of birth");
        u.RetailerName = c.p("RetailerName");
        u.Gender = c.p("Gender");
        u.DOB = dob.toString();
        u.ismarries = c.p("M_Status");
        u.anniversarydate = "Y".equalsIgnoreCase(u.ismarries) && doa != null ? doa.toString() : "";
        u.FirstStep = "1";
        return ok("Personal details saved");
    }

    private static Map<String, Object> step3(Call c) {
        Db.User u = c.who("EmployeeId");
        if (c.p("Zip").length() != 6 || c.p("City").isEmpty()) return fail("Enter a valid PIN code and city");
        u.Zip = c.p("Zip");
        u.State = c.p("State");
        u.City = c.p("City");
        u.Area = c.p("Area");
        u.DoorNo = c.p("DoorNo");
        u.Street = c.p("Street");
        u.Locality = c.p("Locality");
        u.Landmark = c.p("Landmark");
        u.ThirdStep = "1";
        return ok("Address saved");
    }

    private static Map<String, Object> step4(Call c) {
        Db.User u = c.who("EmployeeId");
        String proof = c.db.saveImage(c.p("IdProof")), photo = c.db.saveImage(c.p("ImagePath"));
        if (proof.isEmpty() && u.IdProof.isEmpty()) return fail("Upload your ID proof");
        if (!proof.isEmpty()) u.IdProof = proof;
        if (!photo.isEmpty()) {
            u.imagepath = photo;
            u.ImageApprovedStatus = "1";
            u.ImageUploadDate = Db.today().toString();
        }
        if (!c.p("RetailerName").isEmpty()) u.RetailerName = c.p("RetailerName");
        u.FourthStep = "1";
        return ok("Documents saved");
    }

    private static Map<String, Object> familyOtp(Call c) {
        String number = c.p("FamilyNumber");
        if (!number.matches("\\d{10}")) return fail("Enter a valid 10 digit mobile number");
        if (number.equals(c.me.MobileNo)) return fail("Enter a family member's number, not your own");
        c.me.pendingFamilyNumber = number;
        c.me.familyOtp = otp();
        System.out.println("OTP for " + number + ": " + c.me.familyOtp);
        return ok("OTP has been sent to " + number);
    }

    private static Map<String, Object> familyMatch(Call c) {
        Db.User u = c.me;
        if (u.familyOtp.isEmpty() || !u.pendingFamilyNumber.equals(c.p("FamilyNumber")) || !u.familyOtp.equals(c.p("FamilyNumberOtp")))
            return fail("Invalid OTP");
        u.FamilyNumber = u.pendingFamilyNumber;
        u.FamilyRelation = c.p("FamilyRelation");
        u.familyOtp = "";
        u.FifthStep = "1";
        return ok("Family number verified");
    }

    // ---- static content -------------------------------------------------------------------

    private static Map<String, Object> pinCode(Call c) {
        for (Db.PinCode p : c.db.pinCodes)
            if (p.PinCode.equals(c.p("PinCode"))) return row(new Db.Row().with("city", p.city).with("state", p.state));
        return fail("PIN code not found");
    }

    private static Map<String, Object> faq(Call c) {
        String type = c.p("UserType").isEmpty() ? c.me.utype : c.p("UserType");
        List<Db.Row> out = new ArrayList<>();
        for (Db.Faq f : c.db.faq)
            if (f.UserType.isEmpty() || f.UserType.contains(type)) out.add(new Db.Row().with("Question", f.Question).with("Answer", f.Answer));
        return rows(out);
    }

    private static Map<String, Object> terms(Call c) {
        // T_and_c shows only the last row it reads, so the whole text goes in one row.
        return row(new Db.Row().with("Tearms", String.join("", c.db.terms)));
    }

    // ---- team -----------------------------------------------------------------------------

    /** People of one role under the one the first filled field names (else under the caller), with today's attendance. */
    private static Map<String, Object> members(Call c, String type, String... scope) {
        List<Db.Row> out = new ArrayList<>();
        for (Db.User u : c.db.below(c.who(scope), type)) out.add(c.db.memberRow(u));
        return rows(out);
    }

    /** Adds a pending member of one role under parent. */
    private static Map<String, Object> add(Call c, String type, String mobileField, Db.User parent) {
        String mobile = c.p(mobileField);
        if (!mobile.matches("\\d{10}")) return fail("Enter a valid 10 digit mobile number");
        if (c.p("RetailerName").isEmpty()) return fail("Enter the name");
        if (c.db.user(mobile) != null) return fail("Mobile number " + mobile + " is already registered");
        if (parent == null || ("B".equals(type) && !"C".equals(parent.utype))) return fail("Select a shop");
        Db.User u = new Db.User();
        u.MobileNo = mobile;
        u.utype = type;
        u.Parent = parent.MobileNo;
        u.CircleName = parent.CircleName;
        u.OfficeWeeklyOff = parent.OfficeWeeklyOff;
        u.RetailerName = c.p("RetailerName");
        if ("D".equals(type)) {
            u.OfficeOpenTime = c.p("OfficeOpenTime");
            u.OfficeCloseTime = c.p("OfficeCloseTime");
            u.LateTime = c.p("LateTime");
        }
        u.BasicSalary = c.p("BasicSalary");
        c.db.users.add(u);
        return ok(u.RetailerName + " has been added and is pending activation");
    }

    private static Map<String, Object> updateFos(Call c) {
        Db.User u = c.db.user("UpdateDSTByTM".equals(c.method) ? c.p("DSTMobileNo") : c.p("EmployeeId"));
        if (u == null) return fail("Member not found");
        if (c.p("RetailerName").isEmpty()) return fail("Enter the name");
        u.RetailerName = c.p("RetailerName");
        if (!c.p("BasicSalary").isEmpty()) u.BasicSalary = c.p("BasicSalary");
        return ok("Details updated");
    }

    /** Activates (Approve) or deactivates (Decline) a member and stores whatever timing, place and salary came with it. */
    private static Map<String, Object> approve(Call c) {
        Db.User u = c.db.user(c.p("EmployeeId").isEmpty() ? c.p("DistributorMobileNo") : c.p("EmployeeId"));
        if (u == null) return fail("Member not found");
        u.OfficeOpenTime = given(c, "OfficeOpenTime", u.OfficeOpenTime);
        u.OfficeCloseTime = given(c, "OfficeCloseTime", u.OfficeCloseTime);
        u.Latitude = given(c, "Latitude", u.Latitude);
        u.Longitude = given(c, "Longitude", u.Longitude);
        u.LateTime = given(c, "LateTime", u.LateTime);
        u.MaxDistance = given(c, "MaxDistance", u.MaxDistance);
        u.BasicSalary = given(c, "BasicSalary", u.BasicSalary);
        if (c.p("ActionType").equalsIgnoreCase("Approve")) u.UserApprovedStatus = "1";
        else if (c.p("ActionType").equalsIgnoreCase("Decline")) u.UserApprovedStatus = "2";
        return ok(u.RetailerName + ("2".equals(u.UserApprovedStatus) ? " has been deactivated" : "1".equals(u.UserApprovedStatus)
                ? " has been activated" : " has been updated"));
    }

    private static String given(Call c, String field, String current) { return c.p(field).isEmpty() ? current : c.p(field); }

    // ---- face images ----------------------------------------------------------------------

    private static Map<String, Object> uploadImage(Call c) {
        String id = c.db.saveImage(c.p("ImagePath"));
        if (id.isEmpty()) return fail("No image received");
        c.me.imagepath = id;
        c.me.ImageApprovedStatus = "0";
        c.me.ImageUploadDate = Db.today().toString();
        return ok("Image uploaded and sent for approval");
    }

    private static Map<String, Object> pendingImages(Call c, String type) {
        List<Db.Row> out = new ArrayList<>();
        for (Db.User u : c.db.below(c.me, type))
            if ("0".equals(u.ImageApprovedStatus) && !u.imagepath.isEmpty())
                out.add(new Db.Row().with("ApprovedStatus", u.ImageApprovedStatus).with("MobileNo", u.MobileNo)
                        .with("ImageUploadDate", Db.show(u.ImageUploadDate)).with("imagepath", c.db.image(u.imagepath))
                        .with("RetailerName", u.RetailerName));
        return rows(out);
    }

    private static Map<String, Object> verifyImage(Call c) {
        Db.User u = c.who("DSTMobileNo", "TMMobileNo");
        if (u == c.me || u.imagepath.isEmpty()) return fail("No image to verify");
        boolean yes = c.p("ActionType").equalsIgnoreCase("Approve");
        u.ImageApprovedStatus = yes ? "1" : "2";
        return ok(yes ? "Image Approved" : "Image Declined");
    }

    private PeopleMethods() {}
}
