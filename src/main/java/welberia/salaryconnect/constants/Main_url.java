package welberia.salaryconnect.constants;

/**
 * URL For sending and receiving data from web services
 */

public class Main_url {
    // Asmx Url
    public static final String urll=System.getProperty("salaryconnect.url", "https://payroll-service.example/SalaryConnectWebService.asmx/");
}
