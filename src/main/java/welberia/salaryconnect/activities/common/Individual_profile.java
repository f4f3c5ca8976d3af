/*
 * Shows a profile screen whose header is the passed name, with every "***'''***" marker removed,
 * followed by the passed mobile number in parentheses.
 */
package welberia.salaryconnect.activities.common;

import android.os.Bundle;

import welberia.salaryconnect.R;

public class Individual_profile extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_individual_profile, frameLayout);
		tv_head.setText(getIntent().getStringExtra("name").replace("***'''***", "") + " " + "("+getIntent().getStringExtra("mobile")+")");
	}
	
	
}
