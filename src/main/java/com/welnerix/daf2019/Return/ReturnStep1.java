/*
 * Runs a three-screen return request for the order named by the "OrderNo" extra. It fetches that
 * order's returnable items on a background thread, then swaps the activity's content view between
 * an item-picking screen, a reason-picking screen and a contact and pickup screen, and finally
 * posts the request. Background threads report back through the handler: code 200 once the item
 * data has parsed, and code 300 after a submission whose "s" field is not negative. ReturnData,
 * P1Choice and P2Choice are shared by all three screens. Each screen rebuilds its views and
 * listeners from scratch, so going back starts that screen over. Zip code data is loaded into the
 * static ZipCodes store separately and is only read by step 3's spinners.
 */
package com.welnerix.daf2019.Return;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;
import com.welnerix.obj.ZipCode;
import com.welnerix.obj.ZipCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnStep1 extends DafActivity {

    /**
     * Taken from the intent extra. When it is null the activity is finished in onCreate and again
     * in onResume.
     */
    String OrderNo=null;
    RecyclerView recyclerView;
    ProgressDialog pd;

    /**
     * Set by Load's background thread before it posts 200. Step1_init runs only from that message,
     * so every step reads a parsed response.
     */
    JSONObject ReturnData=null;
    /**
     * Built from arrData in step 1. Each element is one returnable item, and its "id" string is
     * the key used by both choice collections.
     */
    List<JSONObject> P1list;
    /**
     * Ids picked in step 1. Step1ChoiceClick keeps it in step with the adapter's own selection
     * set.
     */
    Set<String> P1Choice;
    ReturnStep1RecyclerViewAdapter returnStep1RecyclerViewAdapter;
    /**
     * Maps an item id to the reason tag last clicked for it in step 2. Submission iterates its
     * keys.
     */
    HashMap<String,String> P2Choice;
    /**
     * Set to 2 or 3 by Step3_init and to 1 or 2 by the radio listener. With ReturnWay 2, a value
     * below 3 makes submission send the pickup address fields.
     */
    int deliveryArea=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().hasExtra("OrderNo") && getIntent().getStringExtra("OrderNo")!=null) {
            OrderNo = getIntent().getStringExtra("OrderNo");
        }else {
            finish();
        }
        // Both loads run on ThreadCenter threads and may finish in either order. Only step 3 reads
        // the zip code data.
        LoadZipCode();
        Load(OrderNo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LoadZipCode checks ZipCodes.isReady first, so once the data has loaded this does
        // nothing; until then it starts another fetch.
        LoadZipCode();
        if(OrderNo==null){
            finish();
        }
    }

    /**
     * Fetches "/return/step1?no=" plus the order number. A parsed reply posts 200, which builds
     * step 1. An IO or JSON failure posts 201, which the handler has no case for, so the current
     * view stays.
     */
    public void Load(final String ONo){
        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                String URL= DafConfig.getUrl(activity,"/return/step1?no="+ONo);
                OkHttp okHttp =new OkHttp(activity,URL);
                okHttp.SetGet();
                try {
                    String re = okHttp.getResponseString("UTF-8");
                    RareFunction.debug(re,5);
                    ReturnData=new JSONObject(re);
                    Message m = new Message();m.what=200;
                    handler.sendMessage(m);
                } catch (IOException e) {
                    Error_log.ErrProcess(e);
                    Message m = new Message();m.what=201;
                    handler.sendMessage(m);
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                    Message m = new Message();m.what=201;
                    handler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Any exception from the fetch or from ZipCodes.init shows a toast and closes the activity.
     */
    public void LoadZipCode(){
        if(ZipCodes.isReady()==false) {
            ThreadCenter.addThread(new Thread() {
                @Override
                public void run() {
                    String URL = DafConfig.getUrl(activity, "/api/zipcode");
                    OkHttp okHttp = new OkHttp(activity, URL);
                    okHttp.SetGet();
                    try {
                        String re = okHttp.getResponseString(true);
                        RareFunction.debug(re, 3);
                        ZipCodes.init(re);
                    } catch (Exception e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(activity, "Something Wrong");
                        finish();
                    }

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts step 1 with an empty P1Choice and a new adapter whose own selection set is also
     * empty, so returning here from step 2 clears earlier picks.
     */
    public void Step1_init(){
        P1Choice=new HashSet<String>();
        RareFunction.debug("bigya P1Choice:"+P1Choice,5);
        RareFunction.debug("bigya P2Choice:"+P2Choice,5);

        setContentView(R.layout.return_step1);
        recyclerView = findViewById(R.id.list);
        // Three items per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity,3));

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_sub2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one item must be picked before step 2 opens.
                if(P1Choice.size()==0) {
                    RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00001745));
                }else{
                    Step2_init();
                }
            }
        });

        // When arrData is absent or JSON null, the list stays empty and only a debug line is
        // written.
        if(!(ReturnData.isNull("arrData"))) {
            RareFunction.debug("arrData is ok",3);
            P1list=new ArrayList<JSONObject>();


            JSONArray arrData=RareFunction.getJsonArray(ReturnData,"arrData");
            // An element that is not a JSON object is logged and skipped, so P1list may be shorter
            // than arrData.
            for(int i=0;i<arrData.length();i++){
                try {
                    P1list.add(arrData.getJSONObject(i));
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }
            returnStep1RecyclerViewAdapter = new ReturnStep1RecyclerViewAdapter(activity,P1list);
            if (recyclerView != null) {
                recyclerView.setAdapter(returnStep1RecyclerViewAdapter);
                returnStep1RecyclerViewAdapter.notifyDataSetChanged();
                // Each toggle in the adapter reaches Step1ChoiceClick, which mirrors it into
                // P1Choice.
                returnStep1RecyclerViewAdapter.SetOnItemClick(Step1ChoiceClick);

            }
        }else{
            RareFunction.debug("arrData is null",3);
        }

    }



    /**
     * Reads the tags the adapter sets just before calling it: the index tag holds the item id, and
     * the data tag holds "1" when the item is now selected and "0" otherwise. Adding an id already
     * present, or removing one that is absent, leaves the set unchanged.
     */
    public View.OnClickListener Step1ChoiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                String key=view.getTag(R.string.adapter_view_index).toString();
                if("1".equals(view.getTag(R.string.adapter_view_data).toString())){
                    P1Choice.add(key);
                }else{
                    P1Choice.remove(key);
                }

        }
    };

    /**
     * P2Choice is recreated on each entry, so reasons picked before going back to step 1 must be
     * picked again.
     */
    public void Step2_init(){
        P2Choice=new HashMap<String,String>();
        RareFunction.debug("bigya P1Choice:"+P1Choice,5);
        RareFunction.debug("bigya P2Choice:"+P2Choice,5);
        setContentView(R.layout.return_step2);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.gobackbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step1_init also resets P1Choice, so the user picks items from scratch.
                Step1_init();
            }
        });

        // Every item picked in step 1 needs a reason: submission iterates P2Choice keys only, so
        // an item without one would not be sent.
        findViewById(R.id.tv_sub2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with picks {5, 8} and a reason only for 5 the toast shows; once 8
                // also has a reason, step 3 opens.
                if(!P2Choice.keySet().containsAll(P1Choice)) {
                    RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00001745));
                }else{
                    Step3_init();
                }
            }
        });

        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(activity,1));
        JSONArray arrData;
        List<JSONObject> P2list;
        if(!(ReturnData.isNull("arrData"))) {
            P2list=new ArrayList<JSONObject>();
            arrData = RareFunction.getJsonArray(ReturnData, "arrData");
            // Keeps arrData's order but lists only the ids present in P1Choice. An element without
            // an "id" is logged and skipped.
            for (int i = 0; i < arrData.length(); i++) {
                try {
                    String id=arrData.getJSONObject(i).getString("id");
                    if(P1Choice.contains(id)) {
                        P2list.add(arrData.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }

            // When no listed item matches the picks, control falls back to a fresh step 1.
            if(P2list.size()==0){
                Step1_init();
                return;
            }

            ReturnStep2RecyclerViewAdapter returnStep2RecyclerViewAdapter = new ReturnStep2RecyclerViewAdapter(
                        activity, P2list);

            if (recyclerView != null) {
                    recyclerView.setAdapter(returnStep2RecyclerViewAdapter);
                    // Each click stores the id and the reason from the clicked view's tags. A
                    // later reason for the same id replaces the earlier one.
                    returnStep2RecyclerViewAdapter.SetOnItemClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id=view.getTag(R.string.adapter_view_index).toString();
                            String reason=view.getTag(R.string.adapter_view_data).toString();

                            P2Choice.put(id,reason);

                        }
                    });
                    returnStep2RecyclerViewAdapter.notifyDataSetChanged();

                }
            }else{
                RareFunction.debug("arrData is null",3);
            }
    }

    /**
     * Set only by the area spinner's selection callback, and null until that callback has run.
     * Submission reads Area.id, Area.zip_code and Area.city_code when ReturnWay is 2 and deliveryArea is below 3.
     */
    ZipCode Area=null;

    int ReturnWay=0;

    /**
     * Builds the contact and return-method form. It sets ReturnWay and deliveryArea, which the
     * submit check and SubmitReturnRequest read.
     */
    public void Step3_init(){
        RareFunction.debug( "bigya P2Choice:" + P2Choice, 5);
        setContentView(R.layout.return_step3);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.gobackbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Step2_init();
            }
        });
        TextView tv_sub=findViewById(R.id.tv_sub);
        EditText et_name= findViewById(R.id.ev_username);
        EditText et_mobile= findViewById(R.id.ev_mobilephone);
        EditText et_address= findViewById(R.id.ev_address);
        RadioGroup rg_return_way=findViewById(R.id.radio_type);

        // The order record in the step 1 response. Its shipping_type picks the layout below, and
        // submission later reads orders_no and receiver_name from it.
        JSONObject orders = RareFunction.getJsonObject(ReturnData, "rowOrders");
        final LinearLayout ll_seven = findViewById(R.id.ll_seven);
        final LinearLayout ll_catreturn = findViewById(R.id.ll_catreturn);
        final LinearLayout ll_sea = findViewById(R.id.ll_sea);



        // All three panels are hidden first, then the branch below shows one.
        ll_catreturn.setVisibility(View.GONE);
        ll_seven.setVisibility(View.GONE);
        ll_sea.setVisibility(View.GONE);

        // Prefills the form from the signed-in user. Null fields become empty text.
        et_name.setText(DafConfig.dafUser.user_name!=null?DafConfig.dafUser.user_name:"");
        et_mobile.setText(DafConfig.dafUser.mobile!=null?DafConfig.dafUser.mobile:"");
        et_address.setText(DafConfig.dafUser.address!=null?DafConfig.dafUser.address:"");
        // The user's saved zip record. It may be null, in which case the spinners are not
        // preselected.
        final ZipCode addressInfo=ZipCodes.getZipCodeByID(DafConfig.dafUser.zip_id);

        // When shipping_type is "3", the radio group is hidden and the values are fixed at 2 and
        // 3. No spinner is set up, so Area stays null, which the submit check accepts because
        // deliveryArea is 3.
        if("3".equals(RareFunction.getJsonString(orders, "shipping_type"))) {
            TextView tv_title = findViewById(R.id.tv_title);
            tv_sub.setVisibility(View.GONE);
            rg_return_way.setVisibility(View.GONE);
            ReturnWay=2;
            deliveryArea=3;
            tv_title.setText(getResources().getString(R.string.daf_00002702));
            ll_sea.setVisibility(View.VISIBLE);
        }else{
            tv_sub.setVisibility(View.VISIBLE);
            rg_return_way.setVisibility(View.VISIBLE);
            ll_catreturn.setVisibility(View.VISIBLE);
            ll_seven.setVisibility(View.GONE);
            ll_sea.setVisibility(View.GONE);
            // Matches the rb_cat case, so the form is ready to submit before any radio click.
            ReturnWay=2;
            deliveryArea=2;
                // rb_cat sets both values to 2 and rb_seven sets both to 1. Any other checked id
                // leaves them unchanged.
                rg_return_way.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        switch (checkedId){
                            case R.id.rb_cat:
                                ll_catreturn.setVisibility(View.VISIBLE);
                                ll_seven.setVisibility(View.GONE);
                                ll_sea.setVisibility(View.GONE);
                                ReturnWay=2;
                                deliveryArea=2;
                                break;
                            case R.id.rb_seven:
                                ll_catreturn.setVisibility(View.GONE);
                                ll_seven.setVisibility(View.VISIBLE);
                                ll_sea.setVisibility(View.GONE);
                                ReturnWay=1;
                                deliveryArea=1;
                                break;

                        }
                    }
                });

                // City names come from ZipCodes.getCityItem, so they depend on LoadZipCode having
                // filled the store.
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ZipCodes.getCityItem());

                final Spinner citySpinner = (Spinner) findViewById(R.id.spinner_cityarea);
                citySpinner.setAdapter(cityAdapter);
                if(addressInfo!=null) {
                    int pos = cityAdapter.getPosition(addressInfo.city_name);
                    citySpinner.setSelection(pos);
                }

                // Each city choice rebuilds the area spinner with that city's areas and attaches a
                // new area listener. Only that listener assigns Area.
                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final String CityName = parent.getItemAtPosition(position).toString();
                        TextView tv_zipcode = (TextView)(findViewById(R.id.tv_zipcode));
                        // A city equal to this literal name hides the zip code text; every other
                        // city shows it.
                        if(CityName.equals("海外")){
                            tv_zipcode.setVisibility(View.INVISIBLE);
                        }else{
                            tv_zipcode.setVisibility(View.VISIBLE);
                        }

                        // With no area list for the city, the area spinner keeps its previous
                        // adapter and Area keeps its last value.
                        if (ZipCodes.getAddressCityArea(CityName) != null) {
                            ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, ZipCodes.getAddressCityArea(CityName));
                            Spinner areaSpinner = (Spinner) findViewById(R.id.spinner_city);
                            areaSpinner.setAdapter(areaAdapter);

                            if(addressInfo!=null) {
                                // Tries the user's saved area name in every city's list, not only
                                // in the user's own city.
                                areaSpinner.setSelection(areaAdapter.getPosition(addressInfo.area_name));
                            }

                            areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    String AreaName = parent.getItemAtPosition(position).toString();
                                    // Area is found by the city name plus the index in the area
                                    // list, so that list's order must match ZipCodes' indexing.
                                    Area = ZipCodes.getZipCodeSet(CityName, position);

                                    TextView tv_zipcode = (TextView)(findViewById(R.id.tv_zipcode));
                                    // The zip code text changes only when ZipCodes has an id for
                                    // that position.
                                    if (ZipCodes.getZipCodeID(CityName,position) != null) {
                                        tv_zipcode.setText(ZipCodes.getZipCodeSet(CityName, position).zip_code);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        }

        findViewById(R.id.tv_sub2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pickup sends the area the spinners pick, so none is sent before they have set it.
                if(ReturnWay==2 && deliveryArea<3 && Area==null) {
                    RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00001745));
                }else{
                    SubmitReturnRequest();
                }
            }
        });
    }


    /**
     * Shows a progress dialog, then posts the collected choices to "/return/step3do" on a
     * background thread. It reads the step 3 form views directly, so it must run while that layout
     * is shown.
     */
    public void SubmitReturnRequest(){
        pd = RareFunction.getProgressDialog(activity);
        pd.show();

        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                final JSONObject orders = RareFunction.getJsonObject(ReturnData, "rowOrders");
                String URL = DafConfig.getUrl(activity, "/return/step3do");
                OkHttp okHttp = new OkHttp(activity, URL);
                okHttp.SetPost();

                okHttp.SetParadata("orderNo", RareFunction.getJsonString(orders, "orders_no"));
                String uname = ((TextView) (activity.findViewById(R.id.ev_username))).getText().toString();
                // An empty name field falls back to the order's receiver_name.
                okHttp.SetParadata("uname", "".equals(uname) || uname == null ? RareFunction.getJsonString(orders, "receiver_name") : uname);
                okHttp.SetParadata("way", ReturnWay);
                okHttp.SetParadata("period", "0");
                // The counter numbers the picked items in HashMap key order. For example, P2Choice
                // {"5":"2", "8":"4"} could send d[0]=5, reason_5=2, note_5="" and then d[1]=8,
                // reason_8=4, note_8="".
                byte cnt=0;
                for (String id:P2Choice.keySet()){
                    okHttp.SetParadata("d["+cnt+"]",id);
                    okHttp.SetParadata("reason_"+id, P2Choice.get(id));
                    okHttp.SetParadata("note_"+id,"");
                    cnt++;
                }

                // Only the rb_cat path and the default path reach this branch. The submit check
                // has already made sure Area is set here.
                if (ReturnWay == 2 && deliveryArea < 3) {
                    okHttp.SetParadata("ext", deliveryArea < 3 ? Area.id : ReturnWay + "");
                    // Joins the three phone parts as area_home#ext. For example, "02", "12345678"
                    // and "9" give "02_12345678#9".
                    String tel =
                            ((EditText) findViewById(R.id.ev_phonearea)).getText().toString() + "_" +
                                    ((EditText) findViewById(R.id.ev_phonehome)).getText().toString() + "#" +
                                    ((EditText) findViewById(R.id.ev_phonesubcode)).getText().toString();
                    okHttp.SetParadata("tel", tel);
                    okHttp.SetParadata("mobile", ((EditText) findViewById(R.id.ev_mobilephone)).getText().toString());
                    okHttp.SetParadata("city", Area.city_code);
                    okHttp.SetParadata("zip", Area.id);
                    okHttp.SetParadata("area", deliveryArea);
                    okHttp.SetParadata("zipcode", Area.zip_code);
                    okHttp.SetParadata("gender", "F");
                    okHttp.SetParadata("address", ((EditText) findViewById(R.id.ev_address)).getText().toString());
                }else{
                    // With deliveryArea 3 only "area" is added. The rb_seven path sends neither
                    // area nor address fields.
                    if(deliveryArea==3)
                        okHttp.SetParadata("area", deliveryArea);
                }
                okHttp.ShowPara();
                try {
                    String re = okHttp.getResponseString("UTF-8");
                    RareFunction.debug(re, 4);
                    JSONObject rejson = new JSONObject(re);
                    // A negative "s" shows the server's msg and posts nothing, so the activity
                    // stays open. Otherwise the raw reply travels to the handler as code 300.
                    if (rejson.getInt("s") < 0) {
                        RareFunction.ToastMsg(activity, rejson.getString("msg"));
                    } else {
                        Message m = new Message();
                        m.what = 300;
                        m.obj = re;
                        handler.sendMessage(m);
                    }
                } catch (IOException e) {
                    Error_log.ErrProcess(e);
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
                // Reached after both branches and after a caught exception, so the dialog closes
                // in each of these cases.
                pd.dismiss();
            }
        });
    }



    /**
     * Receives the loader and submit results on the handler's thread and switches screens or
     * leaves the activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 200:
                    Step1_init();
                break;
                // An "s" of exactly 1 opens ReturnDetail with the returned "rno". Any other
                // non-negative "s" shows its msg. The activity finishes in both cases, and also
                // when the reply fails to parse.
                case 300: //完成退貨申請resut
                    try {
                        JSONObject re = new JSONObject(msg.obj.toString());
                        if (re.getInt("s") == 1) {
                            Intent intent = new Intent(activity, ReturnDetail.class);
                            intent.putExtra("rno", re.getString("rno"));
                            intent.putExtra("NeedGa", true);
                            startActivity(intent);
                            ReturnStep1.this.activity.overridePendingTransition(R.anim.slide_in_right,
                                    R.anim.slide_out_left);
                        } else {
                            RareFunction.ToastMsg(activity, re.getString("msg"));
                        }
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                    finish();

                break;
            }
            super.handleMessage(msg);
        }
    };


}
