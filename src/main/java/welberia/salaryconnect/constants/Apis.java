/*
 * Holds the names of remote service methods as string constants, in two forms: bare method names,
 * and full URLs made of one repeated service prefix followed by a method name. Every field is
 * public, static and final with a literal value, so the class keeps no state and needs no instance
 * or call order. In each entry the text after the last slash, or the whole bare value, is the same
 * as the field's name. Bare and full-URL entries are mixed, even inside families of related names,
 * so the field alone tells which form a caller gets.
 */
package welberia.salaryconnect.constants;

/**
 * Each field is a compile-time constant, so javac copies its value into every class that reads it.
 * Editing a value here only reaches those classes after they are recompiled too. For the same
 * reason the values can be used as switch case labels and annotation arguments.
 */
public class Apis {

    // Entries without a host are bare web service method names.
    public final static String ASMListWithTLCount="ASMListWithTLCount";
    /**
     * This is a separate constant from CSMListWithFOSCount further down, and the two values differ
     * only by the ByASM suffix. Choosing one over the other names a different method, so the
     * suffix must be kept exactly.
     */
    public final static String CSMListWithFOSCountByASM="CSMListWithFOSCountByASM";

    /**
     * The value is written "Zm" in mixed case, while other constants in this class spell the same
     * letters "ZM". Java string comparison is case-sensitive, so the casing here is part of the
     * name and should not be made uniform.
     */
    public final static String GetZmList ="GetZmList";
    public final static String InsertASM ="InsertASM";

    /**
     * The Insert and DeleteTeamMember entries come in plain and ByASM forms: InsertCSM and
     * InsertCSMByASM, InsertDST and InsertDSTByASM, and DeleteTeamMemberCSMByASM and
     * DeleteTeamMemberDSTByASM. The plain delete forms sit in the later bare block. Each form is
     * its own string, not one name with an optional part.
     */
    public final static String DeleteTeamMemberASM ="DeleteTeamMemberASM";
    public final static String InsertCSM ="InsertCSM";
    public final static String InsertCSMByASM ="InsertCSMByASM";
    public final static String DeleteTeamMemberCSMByASM ="DeleteTeamMemberCSMByASM";
    public final static String CSMListWithFOSCount ="CSMListWithFOSCount";
    /**
     * InsertDST is bare, but InsertDSTByTM further down is a full URL. Related names can differ in
     * form, so check each constant before building a request from it.
     */
    public final static String InsertDST ="InsertDST";
    public final static String InsertDSTByASM ="InsertDSTByASM";
    public final static String DeleteTeamMemberDSTByASM ="DeleteTeamMemberDSTByASM";
    /**
     * GetAsmList uses "Asm" in mixed case, while GetTL4WiseASMList and ASMListWithTLCount use
     * "ASM". All three spellings are kept exactly as written.
     */
    public final static String GetAsmList ="GetAsmList";
    public final static String GetTL3WiseCSMList ="GetTL3WiseCSMList";

    /**
     * The first full-URL constant. The scheme, host and service path are repeated as literal text
     * in each URL entry rather than taken from a shared constant. Moving the service means editing
     * each line, and a missed line would still point at the old location.
     */
    public final static String AcceptDeclineInvitation = "http://salary-api.example/SalaryConnectWebService.asmx/AcceptDeclineInvitation";
    public final static String ApproveAdvanceByRM = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveAdvanceByRM";
    public final static String ApproveAndDeclineCheckOutByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveAndDeclineCheckOutByDistributor";
    public final static String ApproveAndDeclineCheckOutByTM = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveAndDeclineCheckOutByTM";
    /**
     * ApproveAndDeclineCheckOutByTM and ApproveAndDeclineCheckOutByTM1 are two distinct method
     * names that differ only by the trailing digit. Each has its own constant, and neither falls
     * back to the other.
     */
    public final static String ApproveAndDeclineCheckOutByTM1 = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveAndDeclineCheckOutByTM1";
    public final static String ApproveDistributorAndDSTByRM = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveDistributorAndDSTByRM";
    public final static String ApproveDistributorAndDSTByTM = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveDistributorAndDSTByTM";
    public final static String ApproveTMByRM = "http://salary-api.example/SalaryConnectWebService.asmx/ApproveTMByRM";
    /**
     * Check-in and check-out each have a Fos and a TM form, giving four separate URLs. A caller
     * picks the one that matches both the action and the form; there is no shared entry point with
     * a parameter.
     */
    public final static String CheckInFosAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/CheckInFosAttendance";
    public final static String CheckInTMAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/CheckInTMAttendance";
    public final static String CheckOutFosAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/CheckOutFosAttendance";
    public final static String CheckOutTMAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/CheckOutTMAttendance";
    public final static String ConcernTypes = "http://salary-api.example/SalaryConnectWebService.asmx/ConcernTypes";

    /**
     * The underscore in Display_Profile is part of the method name and appears in both the field
     * and the value. Renaming the field would not change the value, because the value is written
     * out in full.
     */
    public final static String Display_Profile = "http://salary-api.example/SalaryConnectWebService.asmx/Display_Profile";
    /**
     * This value uses the spelling Distrbutor, while DistributorWiseFosList a few entries below
     * uses Distributor. The two spellings are separate texts. Changing either one in a value
     * changes which method the string names.
     */
    public final static String DistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/DistrbutorAttendanceSummary";
    public final static String DistrbutorWiseFosAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/DistrbutorWiseFosAttendanceSummary";
    public final static String DistributorDashBoardFosAttendanceCount = "http://salary-api.example/SalaryConnectWebService.asmx/DistributorDashBoardFosAttendanceCount";
    /**
     * The NewN suffix marks a separate method from the plain name before it. Both constants exist
     * side by side, and choosing one does not change the other. The same plain and New1 pairing
     * appears for the RM, TM and ZM dashboard counts.
     */
    public final static String DistributorDashBoardFosAttendanceCountNew1 = "http://salary-api.example/SalaryConnectWebService.asmx/DistributorDashBoardFosAttendanceCountNew1";
    public final static String DistributorWiseFosList = "http://salary-api.example/SalaryConnectWebService.asmx/DistributorWiseFosList";
    public final static String DistributorWiseFosTodayAttendanceList = "http://salary-api.example/SalaryConnectWebService.asmx/DistributorWiseFosTodayAttendanceList";
    public final static String FOSSalary = "http://salary-api.example/SalaryConnectWebService.asmx/FOSSalary";
    public final static String Faq = "http://salary-api.example/SalaryConnectWebService.asmx/Faq";
    /**
     * FirstStepUpdate_Profile, SecondStepUpdate_Profile, ThirdStepUpdate_Profile and
     * FourthStepUpdate_Profile, together with Update_Profile, are five independent constants.
     * Nothing in this class makes one step depend on another or sets an order among them.
     */
    public final static String FirstStepUpdate_Profile = "http://salary-api.example/SalaryConnectWebService.asmx/FirstStepUpdate_Profile";
    public final static String FosAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/FosAttendanceSummary";
    public final static String FosCookiesHistory = "http://salary-api.example/SalaryConnectWebService.asmx/FosCookiesHistory";
    public final static String FosMonthlyAttendanceCount = "http://salary-api.example/SalaryConnectWebService.asmx/FosMonthlyAttendanceCount";
    public final static String FosTodayAttendanceList = "http://salary-api.example/SalaryConnectWebService.asmx/FosTodayAttendanceList";
    public final static String FourthStepUpdate_Profile = "http://salary-api.example/SalaryConnectWebService.asmx/FourthStepUpdate_Profile";
    /**
     * GetAdvanceRequest and GetAdvanceRequestByRM are separate URLs, matching the pairing of
     * InsertAdvance and ApproveAdvanceByRM further down. The ByRM suffix is part of the method
     * name, not a query parameter.
     */
    public final static String GetAdvanceRequest = "http://salary-api.example/SalaryConnectWebService.asmx/GetAdvanceRequest";
    public final static String GetAdvanceRequestByRM = "http://salary-api.example/SalaryConnectWebService.asmx/GetAdvanceRequestByRM";
    public final static String GetAttendanceByDateRange = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttendanceByDateRange";
    public final static String GetAttendanceByDateRangeTM = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttendanceByDateRangeTM";
    public final static String GetAttendanceForApprovalByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttendanceForApprovalByDistributor";
    public final static String GetAttendanceForApprovalByTM = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttendanceForApprovalByTM";
    public final static String GetAttentionDistributorWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttentionDistributorWise";
    public final static String GetAttentionRMWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttentionRMWise";
    /**
     * Unlike the Distributor, RM and TM Attention entries around it, this one is bare with no
     * host. Code that treats every GetAttention constant as a full URL would get a bare name for
     * this entry.
     */
    public final static String GetAttentionTL3Wise="GetAttentionTL3Wise";
    public final static String GetAttentionTMWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetAttentionTMWise";
    public final static String GetConcerns = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcerns";
    public final static String GetConcernsByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsByDistributor";
    /**
     * GetConcernsByTL1 and GetConcernsByTL2 are bare, while GetConcernsByTL3, GetConcernsByTM and
     * GetConcernsByDistributor are full URLs. The TL level alone does not tell which form a
     * GetConcerns constant has.
     */
    public final static String GetConcernsByTL1="GetConcernsByTL1";
    public final static String GetConcernsByTL2="GetConcernsByTL2";

    public final static String GetConcernsByTL3 = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsByTL3";
    public final static String GetConcernsByTM = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsByTM";
    public final static String GetConcernsDetails = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsDetails";
    public final static String GetConcernsDistributorByDetails = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsDistributorByDetails";
    /**
     * The same split repeats for the details lookups: the TL1 and TL2 ByDetails entries are bare,
     * while the TL3, TM and Distributor forms carry the full prefix.
     */
    public final static String GetConcernsTL1ByDetails = "GetConcernsTL1ByDetails";
    public final static String GetConcernsTL2ByDetails = "GetConcernsTL2ByDetails";
    public final static String GetConcernsTL3ByDetails = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsTL3ByDetails";
    public final static String GetConcernsTMByDetails = "http://salary-api.example/SalaryConnectWebService.asmx/GetConcernsTMByDetails";
    /**
     * GetFosLeaveDetails has a plain form and ByDistributor and ByTM forms, plus
     * GetTMLeaveDetailsByRM below. Each is a separate method name with its own constant.
     */
    public final static String GetFosLeaveDetails = "http://salary-api.example/SalaryConnectWebService.asmx/GetFosLeaveDetails";
    public final static String GetFosLeaveDetailsByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/GetFosLeaveDetailsByDistributor";
    public final static String GetFosLeaveDetailsByTM = "http://salary-api.example/SalaryConnectWebService.asmx/GetFosLeaveDetailsByTM";
    public final static String GetHolidayDetailsByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/GetHolidayDetailsByDistributor";
    public final static String GetHolidayDetailsByFos = "http://salary-api.example/SalaryConnectWebService.asmx/GetHolidayDetailsByFos";
    public final static String GetHolidayRMWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetHolidayRMWise";
    public final static String GetHolidayTMWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetHolidayTMWise";
    public final static String GetHolidayZMWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetHolidayZMWise";
    public final static String GetImageForApprovalByRM = "http://salary-api.example/SalaryConnectWebService.asmx/GetImageForApprovalByRM";
    public final static String GetImageForApprovalByTM = "http://salary-api.example/SalaryConnectWebService.asmx/GetImageForApprovalByTM";
    public final static String GetImageForApprovalOfTMByRM = "http://salary-api.example/SalaryConnectWebService.asmx/GetImageForApprovalOfTMByRM";
    public final static String GetMessageBoard = "http://salary-api.example/SalaryConnectWebService.asmx/GetMessageBoard";
    public final static String GetMessageBoardFosWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetMessageBoardFosWise";
    public final static String GetMessageBoardTL1Wise = "http://salary-api.example/SalaryConnectWebService.asmx/GetMessageBoardTL1Wise";
    /**
     * Bare, unlike the neighbouring GetMessageBoard and GetMessageTL1Wise entries, which are full
     * URLs. Its name also follows a different pattern ("ForMyTeam"), so it does not line up with
     * the other message lookups by suffix.
     */
    public final static String GetMessageForMyTeamTL2Wise="GetMessageForMyTeamTL2Wise";
    public final static String GetMessageTL1Wise = "http://salary-api.example/SalaryConnectWebService.asmx/GetMessageTL1Wise";
    public final static String GetTMAttendanceAttentionRMWise = "http://salary-api.example/SalaryConnectWebService.asmx/GetTMAttendanceAttentionRMWise";
    public final static String GetTMLeaveDetailsByRM = "http://salary-api.example/SalaryConnectWebService.asmx/GetTMLeaveDetailsByRM";
    public final static String InsertAdvance = "http://salary-api.example/SalaryConnectWebService.asmx/InsertAdvance";
    public final static String InsertConcerns = "http://salary-api.example/SalaryConnectWebService.asmx/InsertConcerns";
    public final static String InsertConcernsDistributorWise = "http://salary-api.example/SalaryConnectWebService.asmx/InsertConcernsDistributorWise";
    /**
     * InsertConcernsTL1Wise is bare, but the TL2Wise, TL3Wise, TMWise and DistributorWise forms
     * next to it are full URLs. Code that builds one of these needs to know which form it holds.
     */
    public final static String InsertConcernsTL1Wise="InsertConcernsTL1Wise";
    public final static String InsertConcernsTL2Wise = "http://salary-api.example/SalaryConnectWebService.asmx/InsertConcernsTL2Wise";
    public final static String InsertConcernsTL3Wise = "http://salary-api.example/SalaryConnectWebService.asmx/InsertConcernsTL3Wise";
    public final static String InsertConcernsTMWise = "http://salary-api.example/SalaryConnectWebService.asmx/InsertConcernsTMWise";
    public final static String InsertDSTByTM = "http://salary-api.example/SalaryConnectWebService.asmx/InsertDSTByTM";
    public final static String InsertDistributorByTM = "http://salary-api.example/SalaryConnectWebService.asmx/InsertDistributorByTM";
    public final static String InsertHoliday = "http://salary-api.example/SalaryConnectWebService.asmx/InsertHoliday";
    public final static String InsertLeave = "http://salary-api.example/SalaryConnectWebService.asmx/InsertLeave";
    public final static String InsertMessage = "http://salary-api.example/SalaryConnectWebService.asmx/InsertMessage";
    public final static String InsertMessageByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/InsertMessageByDistributor";
    public final static String InsertMessageByRM = "http://salary-api.example/SalaryConnectWebService.asmx/InsertMessageByRM";

    /**
     * InsertMessageByTL3 and InsertMessageByTL4 are bare, while the RM, TM and Distributor forms
     * around them are full URLs.
     */
    public final static String InsertMessageByTL3 = "InsertMessageByTL3";
    public final static String InsertMessageByTL4 = "InsertMessageByTL4";
    public final static String InsertMessageByTM = "http://salary-api.example/SalaryConnectWebService.asmx/InsertMessageByTM";

    /**
     * InsertSchedule and SetOfficeTime, along with the UpdateWorkingTime forms below, are separate
     * URLs. This class does not link them in any way.
     */
    public final static String InsertSchedule = "http://salary-api.example/SalaryConnectWebService.asmx/InsertSchedule";
    public final static String InsertTMByRM = "http://salary-api.example/SalaryConnectWebService.asmx/InsertTMByRM";
    public final static String MonthWiseAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/MonthWiseAttendance";
    public final static String MonthWiseAttendanceTM = "http://salary-api.example/SalaryConnectWebService.asmx/MonthWiseAttendanceTM";
    public final static String PinCodeDetails = "http://salary-api.example/SalaryConnectWebService.asmx/PinCodeDetails";
    public final static String RMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/RMAttendanceSummary";
    public final static String RMDashBoardFosAttendanceCount = "http://salary-api.example/SalaryConnectWebService.asmx/RMDashBoardFosAttendanceCount";
    public final static String RMDashBoardFosAttendanceCountNew1 = "http://salary-api.example/SalaryConnectWebService.asmx/RMDashBoardFosAttendanceCountNew1";
    /**
     * Several of the attendance summaries chain role prefixes, such as RMTM and ZMRMTM. Each chain
     * is its own method name, and the order of the prefixes is part of the string.
     */
    public final static String RMTMDistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/RMTMDistrbutorAttendanceSummary";
    public final static String RMTMWiseDistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/RMTMWiseDistrbutorAttendanceSummary";
    public final static String RMWiseDistributorWiseFOSList = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseDistributorWiseFOSList";
    public final static String RMWiseFosTodayAttendanceList = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseFosTodayAttendanceList";
    public final static String RMWiseTMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseTMAttendanceSummary";
    public final static String RMWiseTMList = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseTMList";
    public final static String RMWiseTMWiseDistributorListWithFOSCount = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseTMWiseDistributorListWithFOSCount";
    public final static String RMWiseTMWiseDistributorWiseViewAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseTMWiseDistributorWiseViewAttendance";
    public final static String RMWiseTMWiseFOSList = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseTMWiseFOSList";
    public final static String RMWiseTMWiseViewAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/RMWiseTMWiseViewAttendance";
    public final static String ReadMessage = "http://salary-api.example/SalaryConnectWebService.asmx/ReadMessage";
    /**
     * ReplyPostConcernTL1Wise is a full URL, even though InsertConcernsTL1Wise and
     * GetConcernsByTL1 are bare. Within the TL1 concern entries, the form still has to be checked
     * one constant at a time.
     */
    public final static String ReplyPostConcernTL1Wise = "http://salary-api.example/SalaryConnectWebService.asmx/ReplyPostConcernTL1Wise";

    public final static String SecondStepUpdate_Profile = "http://salary-api.example/SalaryConnectWebService.asmx/SecondStepUpdate_Profile";
    /**
     * Send_OTP keeps its underscore, and UpdateFamilyNumberMatchOtp writes "Otp" in mixed case.
     * Each value matches its field name exactly, so the differing case between the two is kept as
     * written.
     */
    public final static String Send_OTP = "http://salary-api.example/SalaryConnectWebService.asmx/Send_OTP";
    public final static String SetOfficeTime = "http://salary-api.example/SalaryConnectWebService.asmx/SetOfficeTime";
    /**
     * This group uses a TMAttendance prefix ahead of other role prefixes, for example
     * TMAttendanceZMAttendanceSummary. These are distinct from ZMAttendanceSummary and
     * TMAttendanceSummary, which also appear in this class.
     */
    public final static String TMAttendanceRMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/TMAttendanceRMAttendanceSummary";
    public final static String TMAttendanceRMDashBoardFosAttendanceCountNew1 = "http://salary-api.example/SalaryConnectWebService.asmx/TMAttendanceRMDashBoardFosAttendanceCountNew1";
    public final static String TMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/TMAttendanceSummary";
    public final static String TMAttendanceTMZMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/TMAttendanceTMZMAttendanceSummary";
    public final static String TMAttendanceZMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/TMAttendanceZMAttendanceSummary";
    public final static String TMAttendanceZMDashBoardFosAttendanceCountNew1 = "http://salary-api.example/SalaryConnectWebService.asmx/TMAttendanceZMDashBoardFosAttendanceCountNew1";
    public final static String TMDashBoardFosAttendanceCount = "http://salary-api.example/SalaryConnectWebService.asmx/TMDashBoardFosAttendanceCount";
    public final static String TMDashBoardFosAttendanceCountNew1 = "http://salary-api.example/SalaryConnectWebService.asmx/TMDashBoardFosAttendanceCountNew1";
    public final static String TMDistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/TMDistrbutorAttendanceSummary";
    public final static String TMWiseDistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/TMWiseDistrbutorAttendanceSummary";
    public final static String TMWiseDistributorList = "http://salary-api.example/SalaryConnectWebService.asmx/TMWiseDistributorList";
    public final static String TMWiseDistributorWiseFOSList = "http://salary-api.example/SalaryConnectWebService.asmx/TMWiseDistributorWiseFOSList";
    public final static String TMWiseFOSList = "http://salary-api.example/SalaryConnectWebService.asmx/TMWiseFOSList";
    public final static String TMWiseFosTodayAttendanceList = "http://salary-api.example/SalaryConnectWebService.asmx/TMWiseFosTodayAttendanceList";
    public final static String TMWiseViewAttendance = "http://salary-api.example/SalaryConnectWebService.asmx/TMWiseViewAttendance";
    /**
     * The value keeps the spelling TearmsOfUse, the same as the field. Editing either one alone
     * would leave the field name and the method name different.
     */
    public final static String TearmsOfUse = "http://salary-api.example/SalaryConnectWebService.asmx/TearmsOfUse";
    public final static String ThirdStepUpdate_Profile = "http://salary-api.example/SalaryConnectWebService.asmx/ThirdStepUpdate_Profile";
    public final static String UpdateDSTByTM = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateDSTByTM";
    public final static String UpdateDSTImage = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateDSTImage";
    public final static String UpdateDSTNameByTM = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateDSTNameByTM";
    /**
     * UpdateFamilyNumber and UpdateFamilyNumberMatchOtp are two separate constants. This class
     * defines no order between them.
     */
    public final static String UpdateFamilyNumber = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateFamilyNumber";
    public final static String UpdateFamilyNumberMatchOtp = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateFamilyNumberMatchOtp";
    public final static String UpdateTMImage = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateTMImage";
    public final static String UpdateWorkingTimeByRM = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateWorkingTimeByRM";
    public final static String UpdateWorkingTimeByTM = "http://salary-api.example/SalaryConnectWebService.asmx/UpdateWorkingTimeByTM";
    public final static String Update_Profile = "http://salary-api.example/SalaryConnectWebService.asmx/Update_Profile";
    public final static String VerifyHolidayByRM = "http://salary-api.example/SalaryConnectWebService.asmx/VerifyHolidayByRM";
    /**
     * The three verify-image entries are VerifyImageByTM, VerifyImageOfTMByRM and
     * GetImageForApprovalOfTMByRM, and each is its own URL. The "Of" and "By" parts are both part
     * of the names.
     */
    public final static String VerifyImageByTM = "http://salary-api.example/SalaryConnectWebService.asmx/VerifyImageByTM";
    public final static String VerifyImageOfTMByRM = "http://salary-api.example/SalaryConnectWebService.asmx/VerifyImageOfTMByRM";
    public final static String VerifyLeaveByDistributor = "http://salary-api.example/SalaryConnectWebService.asmx/VerifyLeaveByDistributor";
    public final static String VerifyLeaveByTM = "http://salary-api.example/SalaryConnectWebService.asmx/VerifyLeaveByTM";
    public final static String WelComeBoard = "http://salary-api.example/SalaryConnectWebService.asmx/WelComeBoard";
    public final static String ZMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/ZMAttendanceSummary";
    public final static String ZMDashBoardFosAttendanceCount = "http://salary-api.example/SalaryConnectWebService.asmx/ZMDashBoardFosAttendanceCount";
    public final static String ZMDashBoardFosAttendanceCountNew1 = "http://salary-api.example/SalaryConnectWebService.asmx/ZMDashBoardFosAttendanceCountNew1";
    public final static String ZMRMAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/ZMRMAttendanceSummary";
    public final static String ZMRMTMDistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/ZMRMTMDistrbutorAttendanceSummary";
    public final static String ZMRMTMWiseDistrbutorAttendanceSummary = "http://salary-api.example/SalaryConnectWebService.asmx/ZMRMTMWiseDistrbutorAttendanceSummary";
    public final static String ZMWiseFosTodayAttendanceList = "http://salary-api.example/SalaryConnectWebService.asmx/ZMWiseFosTodayAttendanceList";
    public final static String ZMWiseRMList = "http://salary-api.example/SalaryConnectWebService.asmx/ZMWiseRMList";
    public final static String ZMWiseRMWiseTMList = "http://salary-api.example/SalaryConnectWebService.asmx/ZMWiseRMWiseTMList";
    public final static String ZMWiseRMWiseTMWiseDistributorListWithFOSCount = "http://salary-api.example/SalaryConnectWebService.asmx/ZMWiseRMWiseTMWiseDistributorListWithFOSCount";
    public final static String ZMWiseTMList = "http://salary-api.example/SalaryConnectWebService.asmx/ZMWiseTMList";
    public final static String elasuntara = "http://salary-api.example/SalaryConnectWebService.asmx/elasuntara";


    /**
     * Every constant from here to the end of the class is a bare name with no host. Its value
     * equals its field name, including the casing of each letter.
     */
    public final static String GetTL3TL2WiseTL1WiseTodaysWork ="GetTL3TL2WiseTL1WiseTodaysWork";
    /**
     * This name writes "Tl1" with a lowercase l, while nearby names write "TL1". The two casings
     * are different strings and must each be kept as written.
     */
    public final static String TL3TL2WiseTl1WiseActiveLeadsDSTWise ="TL3TL2WiseTl1WiseActiveLeadsDSTWise";

    public final static String GetTL3TL2Tl1WiseTodaysWorkDSTWise ="GetTL3TL2Tl1WiseTodaysWorkDSTWise";

    public final static String TL3TL2WiseMonthWiseAchievement ="TL3TL2WiseMonthWiseAchievement";
    public final static String GetTL1WiseMonthWiseAchievement ="GetTL1WiseMonthWiseAchievement";

    public final static String TL4WiseMonthWiseAchievement ="TL4WiseMonthWiseAchievement";

    public final static String TL3WiseMonthWiseAchievement ="TL3WiseMonthWiseAchievement";

    /**
     * Compare GetTL3TL2Tl1WiseTodaysWorkDSTWise a few entries up: apart from the Details suffix,
     * these two names differ only in the case of "TL1" versus "Tl1".
     */
    public final static String GetTL3TL2TL1WiseTodaysWorkDSTWiseDetails ="GetTL3TL2TL1WiseTodaysWorkDSTWiseDetails";
    public final static String GetTL3TL2WiseTodaysWork ="GetTL3TL2WiseTodaysWork";

    public final static String TL3TL2WiseTL1FollowUpsDSTWise ="TL3TL2WiseTL1FollowUpsDSTWise";
    public final static String TL3TL2WiseTL1WiseActiveLeads ="TL3TL2WiseTL1WiseActiveLeads";
    /**
     * TrackDSTWiseDetails has no TL prefix, unlike the TL3TL2 entries around it. It is its own
     * name and not a variant of them.
     */
    public final static String TrackDSTWiseDetails ="TrackDSTWiseDetails";
    public final static String TL3TL2WiseTL1WiseFollowUpsToday ="TL3TL2WiseTL1WiseFollowUpsToday";
    public final static String TL3TL2WiseActiveLeads ="TL3TL2WiseActiveLeads";
    public final static String TL3TL2WiseFollowUpsToday ="TL3TL2WiseFollowUpsToday";
    public final static String TL3TL2WiseTL1WiseAttendanceStatus ="TL3TL2WiseTL1WiseAttendanceStatus";
    public final static String TL3TL2WiseTL1WiseActiveLeadsDSTWiseDetails ="TL3TL2WiseTL1WiseActiveLeadsDSTWiseDetails";
    public final static String TL3TL2WiseTl1WiseFollowUpsDSTWiseDetails ="TL3TL2WiseTl1WiseFollowUpsDSTWiseDetails";

    /**
     * CreateScheme, GetScheme and GetSchemeByZM are the only scheme names here. Of these, only
     * GetSchemeByZM has a role suffix.
     */
    public final static String CreateScheme ="CreateScheme";
    public final static String DeleteTeamMemberCSM ="DeleteTeamMemberCSM";
    public final static String DeleteTeamMemberDST ="DeleteTeamMemberDST";
    public final static String GetAchievementTL1WiseFos ="GetAchievementTL1WiseFos";

    /**
     * Ten daily-achievement names cover the level chains TL1, TL2, TL3 and TL4, each alone and
     * with every shorter chain below it, such as TL4TL3TL2TL1. The chain in the name tells which
     * method is asked for.
     */
    public final static String GetCurrentMonthDailyAchievementTL1Wise ="GetCurrentMonthDailyAchievementTL1Wise";
    public final static String GetCurrentMonthDailyAchievementTL2TL1Wise ="GetCurrentMonthDailyAchievementTL2TL1Wise";
    public final static String GetCurrentMonthDailyAchievementTL2Wise ="GetCurrentMonthDailyAchievementTL2Wise";
    public final static String GetCurrentMonthDailyAchievementTL3TL2TL1Wise ="GetCurrentMonthDailyAchievementTL3TL2TL1Wise";
    public final static String GetCurrentMonthDailyAchievementTL3TL2Wise ="GetCurrentMonthDailyAchievementTL3TL2Wise";
    public final static String GetCurrentMonthDailyAchievementTL3Wise ="GetCurrentMonthDailyAchievementTL3Wise";
    public final static String GetCurrentMonthDailyAchievementTL4TL3TL2TL1Wise ="GetCurrentMonthDailyAchievementTL4TL3TL2TL1Wise";
    public final static String GetCurrentMonthDailyAchievementTL4TL3TL2Wise ="GetCurrentMonthDailyAchievementTL4TL3TL2Wise";
    public final static String GetCurrentMonthDailyAchievementTL4TL3Wise ="GetCurrentMonthDailyAchievementTL4TL3Wise";
    public final static String GetCurrentMonthDailyAchievementTL4Wise ="GetCurrentMonthDailyAchievementTL4Wise";

    /**
     * The ten run-rate names follow the same level chains as the daily-achievement block above,
     * one for one. Adding a chain to one family does not add it to the other.
     */
    public final static String GetCurrentMonthRunRateTL1Wise ="GetCurrentMonthRunRateTL1Wise";
    public final static String GetCurrentMonthRunRateTL2TL1Wise ="GetCurrentMonthRunRateTL2TL1Wise";
    public final static String GetCurrentMonthRunRateTL2Wise ="GetCurrentMonthRunRateTL2Wise";
    public final static String GetCurrentMonthRunRateTL3TL2TL1Wise ="GetCurrentMonthRunRateTL3TL2TL1Wise";
    public final static String GetCurrentMonthRunRateTL3TL2Wise ="GetCurrentMonthRunRateTL3TL2Wise";
    public final static String GetCurrentMonthRunRateTL3Wise ="GetCurrentMonthRunRateTL3Wise";
    public final static String GetCurrentMonthRunRateTL4TL3TL2TL1Wise ="GetCurrentMonthRunRateTL4TL3TL2TL1Wise";
    public final static String GetCurrentMonthRunRateTL4TL3TL2Wise ="GetCurrentMonthRunRateTL4TL3TL2Wise";
    public final static String GetCurrentMonthRunRateTL4TL3Wise ="GetCurrentMonthRunRateTL4TL3Wise";
    public final static String GetCurrentMonthRunRateTL4Wise ="GetCurrentMonthRunRateTL4Wise";

    /**
     * GetPointsStructureDetails, GetPointsStructureDetailsByTL1 and GetPointsStructureMaster are
     * separate reads. InsertPointsStructureDetails, InsertPointsStructureMasterByTL4 and
     * VerifyPointsStructureDetailsByTL1 below are their write and verify counterparts.
     */
    public final static String GetPointsStructureDetails ="GetPointsStructureDetails";
    public final static String GetPointsStructureDetailsByTL1 ="GetPointsStructureDetailsByTL1";
    public final static String GetPointsStructureMaster ="GetPointsStructureMaster";
    public final static String GetScheme ="GetScheme";
    public final static String GetSchemeByZM ="GetSchemeByZM";
    /**
     * The Achivers spelling is the same in the field and the value for TL1 through TL4. Changing
     * it in a value would name a different method.
     */
    public final static String GetTL1AchiversMonthWise ="GetTL1AchiversMonthWise";
    public final static String GetTL2AchiversMonthWise ="GetTL2AchiversMonthWise";
    public final static String GetTL3AchiversMonthWise ="GetTL3AchiversMonthWise";
    public final static String GetTL3WiseDSTList ="GetTL3WiseDSTList";
    public final static String GetTL4AchiversMonthWise ="GetTL4AchiversMonthWise";
    public final static String GetTL4WiseASMList ="GetTL4WiseASMList";

    /**
     * The ten TeamGlimpse names form five pairs: Attendance, FollowUps, Leads, LeadsActivations
     * and LeadsConfirmedClosures. Each of these has a plain name and a Details name.
     */
    public final static String GetTeamGlimpseAttendance ="GetTeamGlimpseAttendance";
    public final static String GetTeamGlimpseAttendanceDetails ="GetTeamGlimpseAttendanceDetails";
    public final static String GetTeamGlimpseFollowUps ="GetTeamGlimpseFollowUps";
    public final static String GetTeamGlimpseFollowUpsDetails ="GetTeamGlimpseFollowUpsDetails";
    public final static String GetTeamGlimpseLeads ="GetTeamGlimpseLeads";
    public final static String GetTeamGlimpseLeadsActivations ="GetTeamGlimpseLeadsActivations";
    public final static String GetTeamGlimpseLeadsActivationsDetails ="GetTeamGlimpseLeadsActivationsDetails";
    public final static String GetTeamGlimpseLeadsConfirmedClosures ="GetTeamGlimpseLeadsConfirmedClosures";
    public final static String GetTeamGlimpseLeadsConfirmedClosuresDetails ="GetTeamGlimpseLeadsConfirmedClosuresDetails";
    public final static String GetTeamGlimpseLeadsDetails ="GetTeamGlimpseLeadsDetails";

    public final static String InsertPointsStructureDetails ="InsertPointsStructureDetails";
    public final static String InsertPointsStructureMasterByTL4 ="InsertPointsStructureMasterByTL4";
    /**
     * MonthWiseAchievement has no level prefix. The prefixed forms, such as
     * TL2WiseMonthWiseAchievement and TL4TL3TL2TL1WiseMonthWiseAchievement, are listed separately
     * in this block and earlier.
     */
    public final static String MonthWiseAchievement ="MonthWiseAchievement";
    public final static String Notification ="Notification";
    /**
     * The Performance names chain TL3 with TL2 or TL1, and then add DSTWise and DSTWiseDetails.
     * Each added part makes a separate method name.
     */
    public final static String PerformanceTL3TL2 ="PerformanceTL3TL2";
    public final static String PerformanceTL3WiseTL1 ="PerformanceTL3WiseTL1";
    public final static String PerformanceTL3WiseTL1DSTWise ="PerformanceTL3WiseTL1DSTWise";
    public final static String PerformanceTL3WiseTL1DSTWiseDetails ="PerformanceTL3WiseTL1DSTWiseDetails";
    /**
     * This is the only PresentAbsentStatus name in the class. Unlike the chained TL3TL2 names, it
     * ends with SingleTL1.
     */
    public final static String PresentAbsentStatusTL3TL2WiseSingleTL1 ="PresentAbsentStatusTL3TL2WiseSingleTL1";
    public final static String TL2TL1WiseMonthWiseAchievement ="TL2TL1WiseMonthWiseAchievement";
    public final static String TL2WiseMonthWiseAchievement ="TL2WiseMonthWiseAchievement";
    public final static String TL3TL2TL1WiseMonthWiseAchievement ="TL3TL2TL1WiseMonthWiseAchievement";
    public final static String TL4TL3TL2TL1WiseMonthWiseAchievement ="TL4TL3TL2TL1WiseMonthWiseAchievement";
    public final static String TL4TL3TL2WiseMonthWiseAchievement ="TL4TL3TL2WiseMonthWiseAchievement";
    public final static String TL4TL3WiseMonthWiseAchievement ="TL4TL3WiseMonthWiseAchievement";
    /**
     * The last constant in the class. Its value matches the field name, including the ByTL1
     * suffix.
     */
    public final static String VerifyPointsStructureDetailsByTL1 ="VerifyPointsStructureDetailsByTL1";

}
