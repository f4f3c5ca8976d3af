/*
 * Home screen activity that only shows the activity_home_ho layout, with no further setup or
 * behavior.
 */
package welberia.salaryconnect.activities.ho;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import welberia.salaryconnect.R;

public class Home_ho extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_ho);
    }
}
