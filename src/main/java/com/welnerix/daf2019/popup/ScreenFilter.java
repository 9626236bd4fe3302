/*
 * Loads the filter options for the pageset, category and heel given in the extras. It builds one
 * group of buttons per entry of GROUPS and pre-checks those listed in the matching "g(i+1)Ary"
 * extra. On search it builds the product query and opens it. GROUPS, PARAMS and LABELS are
 * parallel arrays indexed by group, and boxes receives the groups in that order once the options
 * arrive; until then Search sends every group empty. Search also copies the scope extras forward
 * to the new list.
 */
package com.welnerix.daf2019.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafOnePageList;
import com.welnerix.daf2019.R;
import com.welnerix.obj.PageSetListContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter of a product list: a keyword plus the sizes, colours, heels, shoe types and order the
 * server offers for the list's pageset, category or heel. It opens the filtered list as a new
 * DafOnePageList. The choice of group i travels as "g(i+1)" to the list and back here as "g(i+1)Ary".
 */
public class ScreenFilter extends DafActivity {
    /** Group keys in the options answer, and the query names of searchV2ForPageset they fill. */
    static final String[] GROUPS = {"size", "color", "heel", "shoes", "orderby"};
    /**
     * Indexed like GROUPS: entry i is the query name for group i; for example, the heel choices go
     * out as searchHeel.
     */
    static final String[] PARAMS = {"searchSize", "searchColor", "searchHeel", "PageTag", "orderby"};
    /**
     * The group titles, indexed like GROUPS.
     */
    static final int[] LABELS = {R.string.list_filter_size, R.string.list_filter_color,
            R.string.list_filter_heel, R.string.list_filter_shoes, R.string.list_filter_order};
    /**
     * Filled by ShowOptions in GROUPS order, with one list per group even when the server sent no
     * options for it.
     */
    final List<List<CompoundButton>> boxes = new ArrayList<>();
    EditText et_search;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The worker sends 200 only for a JSON answer whose s is 1; otherwise no groups appear
            // and only the keyword field is left.
            if (msg.what == 200)
                ShowOptions((JSONObject) msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_filter);
        et_search = findViewById(R.id.et_search);
        // The caller's title fills the keyword field in advance.
        et_search.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear only unchecks; the buttons stay, so a new choice can be made before
                // Search.
                et_search.setText("");
                for (List<CompoundButton> group : boxes)
                    for (CompoundButton cb : group)
                        cb.setChecked(false);
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Search();
            }
        });

        new Thread() {
            @Override
            public void run() {
                OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/product/searchV2Options"));
                ok.SetGet();
                // Missing scope extras are sent as empty strings through extra().
                ok.SetParadata("PageSetID", extra("searchV2ForPageset_pageSetID"));
                ok.SetParadata("CatID", extra("searchV2ForPageset_CatID"));
                ok.SetParadata("HeelVal", extra("searchV2ForPageset_HeelVal"));
                try {
                    JSONObject json = new JSONObject(ok.getResponseString("UTF-8"));
                    if (json.getInt("s") == 1)
                        handler.obtainMessage(200, json).sendToTarget();
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }
            }
        }.start();
    }

    /** A String extra, "" when absent. */
    String extra(String key) {
        String v = getIntent().getStringExtra(key);
        return v == null ? "" : v;
    }

    /** One titled group of check boxes (a radio group for the order) per group of the answer. */
    void ShowOptions(JSONObject json) {
        LinearLayout ll_groups = findViewById(R.id.ll_groups);
        for (int i = 0; i < GROUPS.length; i++) {
            // The comma-separated ids chosen before; for example, g3Ary "3,7" pre-checks the heel
            // options whose ids are 3 and 7.
            List<String> chosen = Arrays.asList(extra("g" + (i + 1) + "Ary").split(","));
            List<CompoundButton> group = new ArrayList<>();
            TextView label = new TextView(activity);
            label.setText(LABELS[i]);
            label.setTextColor(getResources().getColor(R.color.charcoal_grey));
            ll_groups.addView(label);
            // The fifth group, orderby, is a RadioGroup of RadioButtons so that only one order can
            // be picked; the other groups use check boxes that allow several.
            LinearLayout box = i == 4 ? new RadioGroup(activity) : new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            JSONArray options = RareFunction.getJsonArray(json, GROUPS[i]);
            // A group missing from the answer still gets its title and an empty box.
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject option = options.optJSONObject(j);
                CompoundButton cb = i == 4 ? new RadioButton(activity) : new CheckBox(activity);
                cb.setText(RareFunction.getJsonString(option, "text"));
                // The id travels in the tag; Search joins the tags of the checked buttons into the
                // query.
                cb.setTag(RareFunction.getJsonString(option, "id"));
                cb.setChecked(chosen.contains(cb.getTag()));
                box.addView(cb);
                group.add(cb);
            }
            ll_groups.addView(box);
            boxes.add(group);
        }
    }

    /** Opens the list of /product/searchV2ForPageset with the chosen values, labelled for its chips. */
    void Search() {
        String keyword = et_search.getText().toString().trim();
        Intent intent = new Intent(activity, DafOnePageList.class);
        String[] texts = new String[GROUPS.length];
        StringBuilder url = new StringBuilder("/product/searchV2ForPageset?searchName=" + Uri.encode(keyword));
        for (int i = 0; i < GROUPS.length; i++) {
            StringBuilder ids = new StringBuilder(), names = new StringBuilder();
            // Groups that are not built yet, because the options are still loading or failed,
            // count as empty.
            for (CompoundButton cb : i < boxes.size() ? boxes.get(i) : new ArrayList<CompoundButton>()) {
                if (cb.isChecked()) {
                    // Joined with commas and no trailing comma; for example, checked ids 3 and 7
                    // give "3,7", and their texts are joined the same way.
                    ids.append(ids.length() > 0 ? "," : "").append(cb.getTag());
                    names.append(names.length() > 0 ? "," : "").append(cb.getText());
                }
            }
            // Every filter parameter is always present and is left empty when nothing is checked;
            // for example, no colour chosen gives &searchColor=.
            url.append("&").append(PARAMS[i]).append("=").append(Uri.encode(ids.toString()));
            // Only groups with a choice get a label text and a g(i+1) extra; the others stay null.
            if (ids.length() > 0) {
                texts[i] = names.toString();
                intent.putExtra("g" + (i + 1), ids.toString());
            }
        }
        // The scope extras come after the filters, each one empty when absent.
        url.append("&searchTagID=").append(Uri.encode(extra("searchV2_tagID")))
                .append("&PageSetID=").append(Uri.encode(extra("searchV2ForPageset_pageSetID")))
                .append("&HeelVal=").append(Uri.encode(extra("searchV2ForPageset_HeelVal")))
                .append("&CatID=").append(Uri.encode(extra("searchV2ForPageset_CatID")));

        PageSetListContent pslc = new PageSetListContent(getResources().getString(R.string.daf_00000801),
                DafConfig.getUrl(activity, url.toString()));
        // An empty keyword is stored as null rather than as an empty string.
        pslc.searchName = keyword.isEmpty() ? null : keyword;
        pslc.searchSizeText = texts[0];
        pslc.searchColorText = texts[1];
        pslc.searchHeelText = texts[2];
        pslc.searchShoesText = texts[3];
        pslc.searchOrderText = texts[4];
        pslc.searchV2TagID = getIntent().getStringExtra("searchV2_tagID");
        pslc.searchV2TagIDText = getIntent().getStringExtra("searchV2TagIDText");

        intent.putExtra("pslc", pslc);
        // Without a keyword, no title extra is passed.
        if (!keyword.isEmpty())
            intent.putExtra("title", keyword);
        for (String key : new String[]{"searchV2ForPageset_pageSetID", "searchV2ForPageset_CatID",
                "searchV2ForPageset_HeelVal", "searchV2_tagID", "searchV2TagIDText"})
            intent.putExtra(key, getIntent().getStringExtra(key));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // This filter closes, so going back from the new list skips it.
        finish();
    }
}
