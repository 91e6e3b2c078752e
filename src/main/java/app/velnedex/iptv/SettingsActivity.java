/*
 * Builds the settings screen in code: each control reads its starting state from PlugXApp.prefs
 * and writes back as soon as it changes, except the proxy fields, which are saved only by the save
 * button. Controls passed through remote() are recorded in build order, and wireRemoteFocus()
 * links them into a vertical chain for a TV remote; the header buttons from addHomeHeader sit
 * above the first link. EPG counts, cache size and the proxy test run on PlugXApp.WORK and post
 * their text back through PlugXApp.MAIN, skipping the update once the activity is finishing.
 */
package app.velnedex.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The proxy controls are fields because testProxy, parsePort and proxyType read them outside
     * onCreate, including from click handlers created before they are assigned.
     */
    private LinearLayout root; private EditText host, port; private Spinner protocol; private Switch enableProxy, autoResume;
    private Spinner quality, bufferSpinner, chDirSpinner;

    /**
     * Views in the order remote() was called; wireRemoteFocus turns this order into up/down focus
     * links, so the call order of remote() decides remote navigation, not the order views are
     * added to root.
     */
    private final java.util.ArrayList<View> remoteOrder = new java.util.ArrayList<>();
    /**
     * Filled by addHomeHeader; its first entry is where Up goes from the first remote view, and
     * every entry sends Down to that view.
     */
    private final java.util.ArrayList<View> headerActions = new java.util.ArrayList<>();

    // Makes a view reachable with the TV remote and records it in vertical focus order.
    private <T extends View> T remote(T view) {
        view.setId(View.generateViewId());
        view.setFocusable(true);
        // Only switches and spinners get Ui.focus and the extra padding here; buttons and edit
        // fields are left as their Ui factories built them.
        if (view instanceof Switch || view instanceof Spinner) {
            Ui.focus(view, this);
            view.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        }
        remoteOrder.add(view);
        return view;
    }

    /**
     * Must run after the last remote() call, since views recorded later get no links. Up from the
     * first view goes to the first header action, or to itself when there is none; Down from the
     * last view points to itself, so focus stops at the end. Header actions clamp Left and Right
     * at the ends: with two actions, Left of index 0 and Right of index 1 both point to
     * themselves.
     */
    private void wireRemoteFocus() {
        // With no remote views, the header loop would fail on remoteOrder.get(0), so linking stops
        // here.
        if (remoteOrder.isEmpty()) return;
        for (int i = 0; i < remoteOrder.size(); i++) {
            View current = remoteOrder.get(i);
            current.setNextFocusUpId(i == 0
                    ? (headerActions.isEmpty() ? current.getId() : headerActions.get(0).getId())
                    : remoteOrder.get(i - 1).getId());
            current.setNextFocusDownId(i + 1 < remoteOrder.size() ? remoteOrder.get(i + 1).getId() : current.getId());
        }
        for (int i = 0; i < headerActions.size(); i++) {
            View current = headerActions.get(i);
            current.setNextFocusDownId(remoteOrder.get(0).getId());
            current.setNextFocusLeftId(headerActions.get(Math.max(0, i - 1)).getId());
            current.setNextFocusRightId(headerActions.get(Math.min(headerActions.size() - 1, i + 1)).getId());
        }
    }

    @Override public void onCreate(Bundle state) {
        // Hiding the soft keyboard at start keeps it from opening when an edit field receives
        // focus; the theme is applied before any view is built.
        super.onCreate(state); Ui.applyTheme(this); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // FOCUS_AFTER_DESCENDANTS lets a child take focus before the scroll view itself does.
        ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(Ui.BG); scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        root=Ui.column(this); root.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,28));
        scroll.addView(root); setContentView(scroll);
        addHomeHeader();
        // The back button is the first remote() view, so it heads the focus chain and is the Down
        // target of the header actions.
        Button back=remote(Ui.button(this,"← Back to Home")); root.addView(back, Ui.margins(this,MATCH_PARENT,50,3)); back.setOnClickListener(v-> finish());
        title("Settings & TV Tuning");

        sectionTitle("🎨 App Theme & Styling");
        Spinner theme = remote(new Ui.RemoteSpinner(this, Ui.THEME_NAMES));
        // With no theme_id stored, the older "light" flag picks the light theme, else 0; the result is
        // clamped to the last theme index.
        theme.setSelection(Math.min(PlugXApp.prefs(this).getInt("theme_id", PlugXApp.prefs(this).getBoolean("light", false) ? Ui.LIGHT_THEME : 0), Ui.THEME_NAMES.length - 1));
        root.addView(theme, Ui.margins(this,MATCH_PARENT,52,3));
        theme.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                android.content.SharedPreferences p = PlugXApp.prefs(SettingsActivity.this);
                // Skipping an unchanged theme stops a recreate loop, since the spinner reports its
                // initial selection again after every recreate. The "light" flag is kept true only
                // for the light theme.
                if (p.getInt("theme_id", 0) != pos) {
                    PlugXApp.prefs(SettingsActivity.this).edit().putInt("theme_id", pos).putBoolean("light", pos == Ui.LIGHT_THEME).apply();
                    Ui.applyTheme(SettingsActivity.this); recreate();
                }
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        sectionTitle("📺 Default Live TV Quality");
        final String[] qualityLabels = new String[]{"⚡ Auto (Adaptive - Smooth)", "360p Data Saver", "480p SD", "720p HD", "1080p Full HD", "1440p QHD", "4K / 2160p"};
        final int[] qualityValues = new int[]{0, 360, 480, 720, 1080, 1440, 2160};
        quality = remote(new Ui.RemoteSpinner(this, qualityLabels));
        // The saved value is a pixel height, not a position; the loop maps it back to an index,
        // e.g. 720 selects index 3. A value not in the table leaves the spinner on position 0,
        // Auto.
        int savedQ = PlugXApp.prefs(this).getInt("quality", 0);
        for (int qi = 0; qi < qualityValues.length; qi++) {
            if (savedQ == qualityValues[qi]) quality.setSelection(qi);
        }
        root.addView(quality, Ui.margins(this,MATCH_PARENT,52,3));
        quality.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                // Writes the height for the chosen position, so picking index 3 stores 720 and
                // Auto stores 0.
                PlugXApp.prefs(SettingsActivity.this).edit().putInt("quality", qualityValues[pos]).apply();
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        sectionTitle("🚀 Playback Buffer & TV Smoothness");
        final String[] bufferLabels = new String[]{"⚡ Instant Zap (Ultra-Fast Channel Switch)", "⚖️ Balanced Smooth (Recommended)", "🛡️ Ultra Stable TV Buffer (Best for Slow Wi-Fi / Anti-Freeze)"};
        bufferSpinner = remote(new Ui.RemoteSpinner(this, bufferLabels));
        // buffer_mode stores the spinner position directly, so the label order is the stored
        // meaning; 1, the balanced mode, is the default.
        int savedBuf = PlugXApp.prefs(this).getInt("buffer_mode", 1);
        // Clamps a stored value into 0..2 before selecting, e.g. 5 becomes 2 and -1 becomes 0, so
        // an out-of-range preference cannot crash setSelection.
        bufferSpinner.setSelection(Math.max(0, Math.min(2, savedBuf)));
        root.addView(bufferSpinner, Ui.margins(this,MATCH_PARENT,52,3));
        bufferSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                PlugXApp.prefs(SettingsActivity.this).edit().putInt("buffer_mode", pos).apply();
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        sectionTitle("🎮 TV Remote & Set-Top Box Options");
        final String[] chDirLabels = new String[]{"Standard TV Remote: UP = Next CH (+1), DOWN = Prev CH (-1)", "List Style Remote: UP = Prev CH (-1), DOWN = Next CH (+1)"};
        chDirSpinner = remote(new Ui.RemoteSpinner(this, chDirLabels));
        // The boolean maps to position 1 and the listener writes it back as pos == 1, so the two
        // stay in step.
        chDirSpinner.setSelection(PlugXApp.prefs(this).getBoolean("invert_ch_keys", false) ? 1 : 0);
        root.addView(chDirSpinner, Ui.margins(this,MATCH_PARENT,52,3));
        chDirSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                PlugXApp.prefs(SettingsActivity.this).edit().putBoolean("invert_ch_keys", pos == 1).apply();
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        autoResume = remote(new Switch(this));
        autoResume.setText("Auto-play last watched channel when app starts (Set-Top Box mode)");
        autoResume.setTextColor(Ui.TEXT);
        autoResume.setChecked(PlugXApp.prefs(this).getBoolean("auto_resume_last", false));
        root.addView(autoResume, Ui.margins(this,MATCH_PARENT,54,3));
        // Saved on every toggle; there is no separate save for this switch.
        autoResume.setOnCheckedChangeListener((b, c) -> PlugXApp.prefs(this).edit().putBoolean("auto_resume_last", c).apply());

        sectionTitle("📑 Live TV Guide (EPG)");
        TextView epgStatus = Ui.muted(this,"TV Schedule Status: Ready",14);
        root.addView(epgStatus, Ui.margins(this,MATCH_PARENT,34,2));
        // Both counts are read off the main thread; only the label update is posted back, and it
        // is skipped once the activity is finishing.
        PlugXApp.WORK.execute(()-> {
            int progs = EpgManager.getProgramsCount(this);
            int chs = EpgManager.getChannelsCount(this);
            PlugXApp.MAIN.post(()-> { 
                if (isFinishing()) return;
                // Whether the guide counts as loaded depends only on the programme count; the
                // channel count is shown only in that case.
                epgStatus.setText(progs > 0 ? "Loaded: " + chs + " channels  •  " + progs + " shows indexed" : "TV Guide not synced yet — click below to sync"); 
            });
        });
        Button syncEpg = remote(Ui.button(this,"🔄 Sync TV Guide (EPG) Now")); root.addView(syncEpg, Ui.margins(this,MATCH_PARENT,50,3));
        syncEpg.setOnClickListener(v-> {
            // The button stays disabled until onComplete re-enables it, so a second press cannot
            // start another sync while one is running.
            syncEpg.setEnabled(false); syncEpg.setText("Syncing EPG…");
            EpgManager.syncNow(this, new EpgManager.SyncCallback() {
                @Override public void onProgress(String m){ if(!isFinishing()) epgStatus.setText(m); }
                @Override public void onComplete(boolean ok,int ch,int pr){ if(isFinishing())return; syncEpg.setEnabled(true); syncEpg.setText("🔄 Sync TV Guide (EPG) Now"); epgStatus.setText(ok?("Synced: "+ch+" channels  •  "+pr+" shows ready!"):"EPG sync failed. Check internet connection."); 
                    Toast.makeText(SettingsActivity.this, ok ? "TV Guide updated!" : "EPG sync failed", Toast.LENGTH_SHORT).show(); }
            });
        });

        sectionTitle("🌐 Live TV Proxy");
        // The preset comes from the stored catalog; when it has no host, no preset button is
        // added.
        JsonObject preset = PlugXApp.object(PlugXApp.catalog(),"proxy_preset");
        String presetName = PlugXApp.str(preset,"name","India proxy"), presetHost=PlugXApp.str(preset,"host",""); if (!presetHost.isEmpty()){
            // The click fills host, port and protocol from the preset and runs a test, but it
            // neither saves nor enables the proxy; that still needs the save button. A preset type
            // other than http or https falls back to SOCKS5.
            Button usePreset = remote(Ui.button(this,"Use preset: "+presetName)); root.addView(usePreset, Ui.margins(this,MATCH_PARENT,50,3)); usePreset.setOnClickListener(v->{host.setText(presetHost); port.setText(PlugXApp.str(preset,"port","")); String pt=PlugXApp.str(preset,"type","socks5"); protocol.setSelection(pt.equals("http")?1:(pt.equals("https")?2:0)); testProxy();});
        }
        // Stored type maps to a position: "http" is 1, "https" is 2, anything else is 0 (SOCKS5);
        // proxyType() applies the reverse mapping when saving or testing.
        protocol = remote(new Ui.RemoteSpinner(this,new String[]{"SOCKS5","HTTP","HTTPS CONNECT"})); String type=PlugXApp.prefs(this).getString("proxy_type","socks5"); protocol.setSelection(type.equals("http")?1:(type.equals("https")?2:0)); root.addView(protocol, Ui.margins(this,MATCH_PARENT,50,3));
        host=remote(Ui.edit(this,"Proxy host or IP")); host.setText(PlugXApp.prefs(this).getString("proxy_host",""));
        // A stored port of 0 means none, so the field is left empty instead of showing 0.
        port=remote(Ui.edit(this,"Port")); port.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); int p=PlugXApp.prefs(this).getInt("proxy_port",0); if(p>0)port.setText(String.valueOf(p));
        // Registering the switch here places it right after port in remoteOrder, so Down from the
        // port field reaches it even though it is added to the layout further below.
        enableProxy = remote(new Switch(this));
        Ui.bindTvInput(this, host, "Proxy Host or IP", false, () -> port.requestFocus());
        Ui.bindTvInput(this, port, "Proxy Port", false, () -> enableProxy.requestFocus());
        // These edit buttons do not go through remote(), so they are outside the focus chain and
        // get their links by hand after wireRemoteFocus.
        Button editProxyHost = Ui.tvKeyboardButton(this, host, "Proxy Host or IP", false, () -> port.requestFocus());
        Button editProxyPort = Ui.tvKeyboardButton(this, port, "Proxy Port", false, () -> enableProxy.requestFocus());
        LinearLayout hostLine = Ui.row(this);
        hostLine.addView(host,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        LinearLayout.LayoutParams hostEdit = new LinearLayout.LayoutParams(Ui.dp(this,46),MATCH_PARENT); hostEdit.leftMargin=Ui.dp(this,6); hostLine.addView(editProxyHost,hostEdit);
        root.addView(hostLine,Ui.margins(this,MATCH_PARENT,52,3));
        LinearLayout portLine = Ui.row(this);
        portLine.addView(port,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        LinearLayout.LayoutParams portEdit = new LinearLayout.LayoutParams(Ui.dp(this,46),MATCH_PARENT); portEdit.leftMargin=Ui.dp(this,6); portLine.addView(editProxyPort,portEdit);
        root.addView(portLine,Ui.margins(this,MATCH_PARENT,52,3));
        enableProxy.setText("Use proxy for Live TV"); enableProxy.setTextColor(Ui.TEXT); enableProxy.setChecked(PlugXApp.prefs(this).getBoolean("proxy_enabled",false)); root.addView(enableProxy, Ui.margins(this,MATCH_PARENT,50,3));
        Button testProxy = remote(Ui.button(this,"Test connection & latency"));
        Button saveProxy = remote(Ui.button(this,"Save proxy"));
        root.addView(testProxy, Ui.margins(this,MATCH_PARENT,50,3));
        root.addView(saveProxy, Ui.margins(this,MATCH_PARENT,50,3));
        testProxy.setOnClickListener(v->testProxy());
        // parsePort yields 0 for a missing or invalid port, and 0 is saved as is. An empty host is
        // rejected only while the switch is on, so a disabled proxy can be saved blank. Session
        // tickets are cleared after every save.
        saveProxy.setOnClickListener(v->{int pn=parsePort(); if(host.getText().toString().trim().isEmpty()&&enableProxy.isChecked()){Ui.alert(this,"Proxy","Enter proxy host first.");return;} PlugXApp.prefs(this).edit().putString("proxy_host",host.getText().toString().trim()).putInt("proxy_port",pn).putString("proxy_type",proxyType()).putBoolean("proxy_enabled",enableProxy.isChecked()).apply(); PlugXApp.clearSessionTickets(); Toast.makeText(this,"Proxy settings saved",Toast.LENGTH_SHORT).show();});
        sectionTitle("🗑️ Storage & App Update");
        TextView cacheSizeText = Ui.muted(this,"Calculating cached logos…",14);
        root.addView(cacheSizeText, Ui.margins(this,MATCH_PARENT,34,2));
        PlugXApp.WORK.execute(()-> {
            long size = PlugXApp.getAppCacheSizeBytes(this);
            // Bytes become megabytes with one decimal, e.g. 5,242,880 bytes gives "5.0 MB";
            // Locale.ROOT keeps a dot as the decimal mark on any device locale.
            String sizeStr = String.format(java.util.Locale.ROOT, "%.1f MB", (size / (1024.0 * 1024.0)));
            PlugXApp.MAIN.post(()-> { if(!isFinishing()) cacheSizeText.setText("Cached logos & thumbnails: " + sizeStr); });
        });
        Button clearCache = remote(Ui.button(this,"🗑️ Clear Cache & Free RAM")); root.addView(clearCache, Ui.margins(this,MATCH_PARENT,50,3));
        clearCache.setOnClickListener(v-> {
            PlugXApp.clearAppCache(this);
            // The label is set to zero directly rather than measured again after clearing.
            cacheSizeText.setText("Cached logos & thumbnails: 0.0 MB");
            Toast.makeText(this, "Cache cleared & memory freed!", Toast.LENGTH_SHORT).show();
        });
        TextView version = Ui.muted(this,"Installed v1.0.21 (code 21)",14); root.addView(version, Ui.margins(this,MATCH_PARENT,34,2));
        Button update = remote(Ui.button(this,"Check for Update")); root.addView(update, Ui.margins(this,MATCH_PARENT,50,3)); update.setOnClickListener(v->checkUpdate());
        // The logout callback ignores both result and error, so the token and session secret are
        // removed and the login screen opens whether or not the server call succeeds;
        // finishAffinity closes the other activities in the task.
        Button logout = remote(Ui.button(this,"Sign Out")); root.addView(logout, Ui.margins(this,MATCH_PARENT,50,3)); logout.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Sign out?").setMessage("You can sign in again anytime with your User ID and Password.").setNegativeButton("Stay",null).setPositiveButton("Sign out",(d,w)->PlugXApp.request(this,"logout",null,(r,e)->{PlugXApp.clearSessionTickets();PlugXApp.prefs(this).edit().remove("token").remove("session_secret").apply();startActivity(new Intent(this,LoginActivity.class));finishAffinity();})).show());
        // Wired last, after every remote() call; the lines below only add links for the two edit
        // buttons and the Right moves from the fields, leaving the vertical chain intact.
        wireRemoteFocus();
        host.setNextFocusRightId(editProxyHost.getId());
        editProxyHost.setNextFocusLeftId(host.getId());
        editProxyHost.setNextFocusUpId(protocol.getId());
        editProxyHost.setNextFocusDownId(editProxyPort.getId());
        port.setNextFocusRightId(editProxyPort.getId());
        editProxyPort.setNextFocusLeftId(port.getId());
        editProxyPort.setNextFocusUpId(editProxyHost.getId());
        editProxyPort.setNextFocusDownId(enableProxy.getId());
        // Initial focus goes to the back button, the top of the remote chain.
        back.requestFocus();
    }
    /**
     * Back and escape are consumed on both key down and key up, so the default back handling never
     * runs; the activity closes only on an uncanceled key up, once per press.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (Ui.isEscapeOrBackKey(event.getKeyCode())) { if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) finish(); return true; } return super.dispatchKeyEvent(event); }
    private void addHomeHeader(){
        // Width is converted to dp; 600 dp or more counts as wide, e.g. 1920 px at density 2.0 is
        // 960 dp, so wide.
        JsonObject cat=PlugXApp.catalog(); int sw=(int)(getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density); boolean wide=sw>=600;
        LinearLayout head=Ui.row(this);
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.plugx_logo); head.addView(logo,Ui.margins(this,wide?52:58,wide?52:58,3));
        LinearLayout titles=Ui.column(this);
        String me=PlugXApp.str(PlugXApp.object(cat,"user"),"display_name",""); TextView t=Ui.text(this,me.isEmpty()?"PLUG X IPTV":"Welcome, "+me,wide?18:20,true);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); titles.addView(t);
        TextView last=Ui.muted(this,Ui.lastSync(this),wide?11:12);
        last.setSingleLine(true); last.setEllipsize(TextUtils.TruncateAt.END); titles.addView(last);
        TextView badge = Ui.text(this,"✦  PLUG X PREMIUM",10,true); badge.setTextColor(0xff8b1c35); badge.setLetterSpacing(.09f); badge.setPadding(Ui.dp(this,9),0,Ui.dp(this,9),0); badge.setBackground(Ui.shape(0xffffe8b7,0xffbd8a35,Ui.dp(this,10)));
        titles.addView(badge,Ui.margins(this,WRAP_CONTENT,24,2)); head.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout actions=Ui.row(this);
        Button[] buttons={Ui.button(this,"Notices"),Ui.button(this,"Refresh")};
        // Header buttons get ids but skip remote(), so they stay out of the vertical chain and are
        // linked only through headerActions. Wide screens give each a fixed 88 dp width; narrow
        // ones share the row equally by weight.
        for(Button b:buttons){b.setId(View.generateViewId());headerActions.add(b);b.setTextSize(12);b.setPadding(Ui.dp(this,6),0,Ui.dp(this,6),0);b.setMinWidth(0);b.setMinimumWidth(0);LinearLayout.LayoutParams p=wide?new LinearLayout.LayoutParams(Ui.dp(this,88),Ui.dp(this,42)):new LinearLayout.LayoutParams(0,Ui.dp(this,42),1);p.setMargins(Ui.dp(this,3),0,Ui.dp(this,3),0);actions.addView(b,p);}
        // Wide screens keep the actions beside the title; narrow ones put them on their own row.
        if(wide){head.addView(actions);root.addView(head,Ui.margins(this,MATCH_PARENT,66,2));}
        else{root.addView(head);root.addView(actions,Ui.margins(this,MATCH_PARENT,46,2));}
        // Notices are read from the catalog at click time, so a refresh is picked up without
        // rebuilding the screen; an empty array shows "No notices yet."
        buttons[0].setOnClickListener(v->{JsonArray n=PlugXApp.array(PlugXApp.catalog(),"notices");StringBuilder b=new StringBuilder();for(JsonElement element:n){JsonObject o=element.getAsJsonObject();b.append("• ").append(PlugXApp.str(o,"title","")).append("\n").append(PlugXApp.str(o,"body","")).append("\n\n");}Ui.alert(this,"Notices",b.length()==0?"No notices yet.":b.toString());});
        // The button is disabled while the bootstrap request runs. On success the response
        // replaces the stored catalog; on failure the error message is shown, and either way the
        // button is restored unless the activity is finishing.
        buttons[1].setOnClickListener(v->{buttons[1].setEnabled(false);buttons[1].setText("Updating…");PlugXApp.request(this,"bootstrap",null,(r,e)->{if(isFinishing())return;buttons[1].setEnabled(true);buttons[1].setText("Refresh");if(e==null){PlugXApp.catalog(this,r);Toast.makeText(this,"Channels are up to date",Toast.LENGTH_SHORT).show();}else Ui.alert(this,"Refresh",e.getMessage());});});
    }
    private void title(String s){TextView t=Ui.text(this,s,22,true);root.addView(t,Ui.margins(this,MATCH_PARENT,44,3));} 
    /**
     * Section headings use the gold colour and a little top padding to separate them from the
     * control above.
     */
    private void sectionTitle(String s){TextView t=Ui.text(this,s,17,true);t.setTextColor(Ui.GOLD);t.setPadding(0,Ui.dp(this,10),0,Ui.dp(this,2));root.addView(t,Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,2));}
    /**
     * Accepts only 1..65535; anything else, including non-numeric text or an empty field, returns
     * 0, e.g. "70000" gives 0.
     */
    private int parsePort(){try{int v=Integer.parseInt(port.getText().toString().trim());return v>=1&&v<=65535?v:0;}catch(Exception e){return 0;}}
    /**
     * Position 1 is http, 2 is https, and every other position is socks5.
     */
    private String proxyType(){return protocol.getSelectedItemPosition()==1?"http":(protocol.getSelectedItemPosition()==2?"https":"socks5");}
    /**
     * The timer starts before the work is queued, so the reported latency includes any wait on
     * WORK. HTTP and HTTPS CONNECT both use Proxy.Type.HTTP; only SOCKS5 differs. Each test builds
     * its own client with 8 s connect and 10 s read timeouts, and try-with-resources closes the
     * response. A non-success response reports its status code; any exception reports only its
     * class name.
     */
    private void testProxy(){String h=host.getText().toString().trim();int p=parsePort();if(h.isEmpty()||p==0){Ui.alert(this,"Proxy","Enter a valid host and port.");return;}long t=System.nanoTime();Toast.makeText(this,"Testing proxy…",Toast.LENGTH_SHORT).show();PlugXApp.WORK.execute(()->{String result;try(Response r=new OkHttpClient.Builder().proxy(new Proxy(proxyType().equals("socks5")?Proxy.Type.SOCKS:Proxy.Type.HTTP,new java.net.InetSocketAddress(h,p))).connectTimeout(8,java.util.concurrent.TimeUnit.SECONDS).readTimeout(10,java.util.concurrent.TimeUnit.SECONDS).build().newCall(new Request.Builder().url("https://iptv.example/live/").get().build()).execute()){long ms=java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-t);result=r.isSuccessful()?"Connected — "+ms+" ms":"Proxy responded HTTP "+r.code()+" — "+ms+" ms";}catch(Exception e){result="Connection failed: "+e.getClass().getSimpleName();}String out=result;PlugXApp.MAIN.post(()->{if(!isFinishing())Ui.alert(this,"Proxy test",out);});});}
    /**
     * When no update is available a fixed message is shown; otherwise the version, link, notes and
     * required flag from the check go to AppUpdateManager's dialog.
     */
    private void checkUpdate(){AppUpdateManager.check(this,true,(available,code,version,url,notes,required)->{if(isFinishing())return;if(!available)Ui.alert(this,"Up to date","You are running the latest version (v1.0.21).");else AppUpdateManager.showUpdateDialog(this,version,url,notes,required);});}
}
