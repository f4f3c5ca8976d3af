package welberia.salaryconnect.constants;

/**
 * URL For sending and receiving data from web services
 */

public class Main_url {
    // Asmx Url
    public static final String urll="https://payroll-service.example/SalaryConnectWebService.asmx/";
}
