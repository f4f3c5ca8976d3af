/*
 * Feeds an ExpandableListView from a list of question strings and a map from each question to its
 * answers. The question text itself is the map key, so two equal questions share one answer list.
 * Group positions index the question list, and child positions index that question's answer list.
 * Views are recycled per layout, but their text view is looked up on every bind.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import welberia.salaryconnect.R;

import java.util.HashMap;
import java.util.List;

/**
 * FAQ list: each question is a group whose children are its answers (HTML).
 */
public class ExpandableListAdapterFAQ extends BaseExpandableListAdapter {

    private List<String> questions;
    /**
     * Every question needs an entry; for a missing key get returns null and getChildrenCount
     * throws.
     */
    private HashMap<String, List<String>> answers;
    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;

    public ExpandableListAdapterFAQ(Activity activity, List<String> questions, HashMap<String, List<String>> answers) {
        this.activity = activity;
        this.questions = questions;
        this.answers = answers;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return answers.get(questions.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers.get(questions.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so a child id repeats across groups; hasStableIds returning
        // false tells the list not to rely on ids across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_faq_question, null);
        }
        TextView questionView = (TextView) convertView.findViewById(R.id.tv_question);
        // Question text is parsed as HTML, the same as the answers.
        questionView.setText(Html.fromHtml((String) getGroup(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_faq_answer, null);
        }
        TextView answerView = (TextView) convertView.findViewById(R.id.tv_answer);
        answerView.setText(Html.fromHtml((String) getChild(groupPosition, childPosition)));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers cannot be selected, so tapping one does nothing; groups still expand and
        // collapse.
        return false;
    }
}
