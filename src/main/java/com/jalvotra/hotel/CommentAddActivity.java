/*
 * Lets a member post a comment to a web service, showing one of three forms (comment, login,
 * registration) inside the same layout. Login state is read from the "BookingSetting"
 * SharedPreferences; on success the login and registration tasks write the member id, name and
 * email there and reveal the comment form, while the comment task reads keyid and memberid from
 * it. Each button appends a suffix to the stored "url_service" base and starts an AsyncTask whose
 * handle is kept so onDestroy can cancel it. Every task turns an exception into a JSON string with
 * status "exception", so each onPostExecute parses one shape of reply.
 */
package com.jalvotra.hotel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.hotel.util.MessageDialog;
import com.jalvotra.hotel.util.MyWebService;
import com.jalvotra.hotel.util.TransparentProgressDialog;
import com.jalvotra.hotel.util.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAddActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "CommentAddActivity";
    /**
     * Created only by docomment's onPreExecute; kept as a field so onDestroy can dismiss it if the
     * screen goes away mid-request.
     */
    private TransparentProgressDialog progress;
    /**
     * Holds the most recently started task; starting another overwrites it, so onDestroy cancels
     * only the latest one.
     */
    private AsyncTask<String, String, String> request;
    MessageDialog msg;
    SharedPreferences SP;
    private AppCompatRatingBar ratingBar; private TextView tvRating; private Button btRating;
    /**
     * Comment, login and registration containers; every switch in this class leaves exactly one of
     * them VISIBLE.
     */
    LinearLayout fkomentar,flogin,fdaftar;
    /**
     * Registration email field, kept as a field because both the register handler and
     * checkValidation read it.
     */
    EditText email;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_add);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Tulis Komentar");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        SP = getSharedPreferences("BookingSetting", MODE_PRIVATE);
        msg = new MessageDialog();

        email = (EditText)findViewById(R.id.regemail);
        fkomentar = (LinearLayout)findViewById(R.id.formkomentar);
        flogin = (LinearLayout)findViewById(R.id.formlogin);
        fdaftar = (LinearLayout)findViewById(R.id.formdaftar);

        // The empty default makes a first run with no stored flag count as logged out, the same as
        // "false"; any other value shows the comment form.
        String memberlogin = SP.getString("memberlogin","");
        if(memberlogin.equals("") || memberlogin.equals("false")){
            fkomentar.setVisibility(View.GONE);
            flogin.setVisibility(View.VISIBLE);
            fdaftar.setVisibility(View.GONE);
        }else{
            // The comment form's email comes from the stored memberemail, so it matches the member
            // saved by the last successful login or registration.
            EditText semail = (EditText)findViewById(R.id.komenemail);
            semail.setText(SP.getString("memberemail",""));
            fkomentar.setVisibility(View.VISIBLE);
            flogin.setVisibility(View.GONE);
            fdaftar.setVisibility(View.GONE);
        }



        TextView linkdaftar = (TextView)findViewById(R.id.linkdaftar);
        linkdaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fkomentar.setVisibility(View.GONE);
                flogin.setVisibility(View.GONE);
                fdaftar.setVisibility(View.VISIBLE);
            }
        });
        TextView linklogin = (TextView)findViewById(R.id.linklogin);
        linklogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fkomentar.setVisibility(View.GONE);
                flogin.setVisibility(View.VISIBLE);
                fdaftar.setVisibility(View.GONE);
            }
        });

        final Button btnlogin = (Button) findViewById(R.id.btn_login);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText username = (EditText) findViewById(R.id.username);
                EditText pass = (EditText) findViewById(R.id.password);
                String url = SP.getString("url_service","");
                String serv_url = url+"mlg";
                // Username and password are passed as typed; dologin joins and Base64-encodes them
                // before sending.
                request = new dologin().execute(serv_url,username.getText().toString(),pass.getText().toString());
            }
        });




        Button btnregister = (Button) findViewById(R.id.btn_daftar);
        btnregister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText nama = (EditText) findViewById(R.id.regnama);
                EditText pass = (EditText) findViewById(R.id.regpassword);
                EditText konfpass = (EditText) findViewById(R.id.regkonfpassword);

                // After a press, every later edit of the email field re-runs
                // Validation.isEmailAddress on it.
                email.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {Validation.isEmailAddress(email, true);}
                });
                // Checks run in order: any empty field, then password mismatch, then email format;
                // a request is sent only when all three pass. For example, passwords "abc" and
                // "abd" show the mismatch dialog and send nothing.
                if(nama.getText().toString().equals("") || email.getText().toString().equals("") || pass.getText().toString().equals("") || konfpass.getText().toString().equals("")){
                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), "form belum lengkap");
                }else{
                    if(!pass.getText().toString().equals(konfpass.getText().toString())){
                        msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), "Password dan konfirmasi tidak sama");
                    }else {
                        if (!checkValidation()) {
                            Toast.makeText(CommentAddActivity.this, "Terdapat kesalahan pada data inputan anda", Toast.LENGTH_LONG).show();
                        }else {
                            String url = SP.getString("url_service","");
                            String serv_url = url+"mrg";
                            // Argument order is URL, email, password, name, matching args[0] to
                            // args[3] in doregister.
                            request = new doregister().execute(serv_url,email.getText().toString(),pass.getText().toString(),nama.getText().toString());
                        }
                    }
                }
            }
        });


        Button btnsubmit = (Button) findViewById(R.id.btn_submit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText email = (EditText) findViewById(R.id.komenemail);
                EditText komentar = (EditText) findViewById(R.id.komenisi);
                // Both the email and the comment text must be non-empty before anything is sent.
                if(!komentar.getText().toString().equals("") && !email.getText().toString().equals("")){
                    String url = SP.getString("url_service","");
                    String serv_url = url+"postcomment";
                    // On the server side the member is identified by the stored keyid and
                    // memberid, which doInBackground reads from preferences.
                    request = new docomment().execute(serv_url,email.getText().toString(),komentar.getText().toString());
                }else{
                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), "form belum lengkap");
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        // A request still running belongs to this screen; a recreated one shows its form again.
        if (request != null) request.cancel(true);
        if (progress != null && progress.isShowing()) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Currently only the registration email format decides the result; further checks would clear
     * ret the same way.
     */
    private boolean checkValidation() {
        boolean ret = true;
        if (!Validation.isEmailAddress(email, true)) ret = false;
        return ret;
    }
    /**
     * Joins login and password with a colon, then Base64-encodes with URL_SAFE (using - and _
     * instead of + and /) and NO_WRAP (no line breaks). Example: "a" and "b" give "a:b", encoded
     * as "YTpi".
     */
    public static String getB64Auth (String login, String pass) {
        String source=login+":"+pass;
        String ret = Base64.encodeToString(source.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
        return ret;
    }
    /**
     * Same encoding with three colon-joined parts; "a", "b", "c" give "a:b:c", encoded as
     * "YTpiOmM=" since padding is kept.
     */
    public static String getB64Reg (String email, String pass,String name) {
        String source=email+":"+pass+":"+name;
        String ret = Base64.encodeToString(source.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
        return ret;
    }
    /**
     * Back always opens CommentActivity instead of returning to whatever screen was below; finish
     * removes this screen first.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent in = new Intent(CommentAddActivity.this, CommentActivity.class);
        startActivity(in);
    }
    /**
     * Posts the comment text; the only task here that shows the progress dialog.
     */
    private class docomment extends AsyncTask<String, String, String> {
        JSONObject json =null;
        JSONObject obj = null;
        String strResponse = "";
        int count =0;
        ArrayList<HashMap<String, String>> promoList;
        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by back or an outside touch, so it stays until
            // onPostExecute or onDestroy dismisses it.
            progress=new TransparentProgressDialog(CommentAddActivity.this,"Mohon Tunggu...",R.drawable.loading);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }
        @Override
        protected String doInBackground(String... args) {

            try {
                // The list grows past its initial capacity; four pairs are added.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Values come from preferences and are empty strings if login or registration
                // never stored them.
                nameValuePairs.add(new BasicNameValuePair("keyid",SP.getString("keyid","")));
                nameValuePairs.add(new BasicNameValuePair("idm",SP.getString("memberid","")));
                nameValuePairs.add(new BasicNameValuePair("komentar",args[2]));
                nameValuePairs.add(new BasicNameValuePair("platform","android"));
                // Sends the pairs as a POST and returns the raw reply text to onPostExecute.
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                // JSONObject.quote escapes the exception text so this built string is valid JSON
                // and is parsed like a server reply, with status "exception".
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }
        @Override
        protected void onPostExecute(String jsonString) {
            // Dismissed before parsing, so the dialog closes even when the reply cannot be parsed.
            if(progress.isShowing()) progress.dismiss();
            try {
                Log.d(DEBUG_TAG, "jsonString : " + jsonString);
                json = new JSONObject(jsonString);

                promoList = new ArrayList<HashMap<String, String>>();
                // On "success" the server's msg is shown, the comment box is cleared and the
                // screen is replaced by CommentActivity; any other status only shows msg and keeps
                // the form. A missing "status" or "msg" key throws JSONException, caught below.
                if(json.getString("status").equals("success")){

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                    EditText komentar = (EditText)findViewById(R.id.komenisi);
                    komentar.setText("");

                    finish();
                    Intent in = new Intent(CommentAddActivity.this, CommentActivity.class);
                    startActivity(in);

                }else if(json.getString("status").equals("exception")){

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }else{

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),json.getString("msg"));

                }

            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());

                msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),"JSONException : " + e.toString());
                e.printStackTrace();
            }catch(NullPointerException e){
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),"Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends the credentials as one Base64 value under the "time" key; no progress dialog is shown
     * while it runs.
     */
    private class dologin extends AsyncTask<String, String, String> {
        JSONObject json =null;
        JSONObject obj = null;
        String strResponse = "";
        int count =0;
        ArrayList<HashMap<String, String>> promoList;
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... args) {

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid",SP.getString("keyid","")));
                // args[1] and args[2] are the username and password taken from the login form.
                nameValuePairs.add(new BasicNameValuePair("time",getB64Auth(args[1],args[2])));
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }
        @Override
        protected void onPostExecute(String jsonString) {

            try {
                Log.d(DEBUG_TAG, "jsonString : " + jsonString);
                json = new JSONObject(jsonString);

                promoList = new ArrayList<HashMap<String, String>>();
                if(json.getString("status").equals("success")){
                    // On success msg is an object with id_member, nama_member and email_member; a
                    // missing key throws before commit, so preferences stay unchanged.
                    obj = json.getJSONObject("msg");

                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("memberlogin", "true");
                    editor.putString("memberid", obj.getString("id_member"));
                    editor.putString("membername", obj.getString("nama_member"));
                    editor.putString("memberemail", obj.getString("email_member"));
                    // commit writes synchronously; onCreate later reads memberlogin, and docomment
                    // reads memberid from these values.
                    editor.commit();

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), "Login Berhasil !");

                    // Fills the comment form's email from the reply before switching to that form.
                    EditText email = (EditText)findViewById(R.id.komenemail);
                    email.setText(obj.getString("email_member"));

                    fkomentar.setVisibility(View.VISIBLE);
                    flogin.setVisibility(View.GONE);
                    fdaftar.setVisibility(View.GONE);

                }else if(json.getString("status").equals("exception")){

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }else{

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),json.getString("msg"));

                }

            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());

                msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),"JSONException : " + e.toString());
                e.printStackTrace();
            }catch(NullPointerException e){
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),"Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }
        }
    }
    /**
     * Same flow as dologin with a three-part payload; a successful reply is handled identically,
     * so a newly registered member is logged in at once.
     */
    private class doregister extends AsyncTask<String, String, String> {
        JSONObject json =null;
        JSONObject obj = null;
        String strResponse = "";
        int count =0;
        ArrayList<HashMap<String, String>> promoList;
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... args) {

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("keyid",SP.getString("keyid","")));
                // args[1] to args[3] are email, password and name, in the order the register
                // handler passes them.
                nameValuePairs.add(new BasicNameValuePair("time",getB64Reg(args[1],args[2],args[3])));
                strResponse = MyWebService.callHttpRequestGeneral(args[0], "POST", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "{\"status\":\"exception\",\"msg\":" + JSONObject.quote(e.toString()) + "}";
            }
            return strResponse;
        }
        @Override
        protected void onPostExecute(String jsonString) {

            try {
                Log.d(DEBUG_TAG, "jsonString : " + jsonString);
                json = new JSONObject(jsonString);

                promoList = new ArrayList<HashMap<String, String>>();
                if(json.getString("status").equals("success")){
                    // The registration reply must have the same member object as login, since the
                    // same three keys are read from it.
                    obj = json.getJSONObject("msg");

                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("memberlogin", "true");
                    editor.putString("memberid", obj.getString("id_member"));
                    editor.putString("membername", obj.getString("nama_member"));
                    editor.putString("memberemail", obj.getString("email_member"));
                    editor.commit();

                    // The same success message as login is shown, because success here also stores
                    // the member as logged in.
                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), "Login Berhasil !");

                    EditText email = (EditText)findViewById(R.id.komenemail);
                    email.setText(obj.getString("email_member"));

                    // Switches straight to the comment form, hiding the registration form that
                    // started this request.
                    fkomentar.setVisibility(View.VISIBLE);
                    flogin.setVisibility(View.GONE);
                    fdaftar.setVisibility(View.GONE);

                }else if(json.getString("status").equals("exception")){

                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name), json.getString("msg"));

                }else{

                    // Any status other than success or exception, such as a rejected registration,
                    // shows the server's msg and leaves the registration form visible.
                    msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),json.getString("msg"));

                }

            } catch (JSONException e) {
                Log.d(DEBUG_TAG, "JSONException : " + e.toString());

                msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),"JSONException : " + e.toString());
                e.printStackTrace();
            }catch(NullPointerException e){
                Log.d(DEBUG_TAG, "NullPointerException : " + e.toString());
                msg.MessageDialog(CommentAddActivity.this, getResources().getString(R.string.app_name),"Tidak bisa terhubung ke server\nCek pengaturan koneksi");
                e.printStackTrace();
            }
        }
    }
}
