/*
 * Runs a whole TV front end in one activity whose views are built in code: a home list with a
 * search bar, chart shelves scraped from web pages, search results from two streaming sites, and a
 * full-screen WebView player steered by a D-pad pointer. Background work runs on executors and
 * returns through runOnUiThread. Each result is dropped unless the version it captured still
 * equals epoch, so only the newest page build fills the list. A card click leads to choose, open,
 * cinePicker or showPicker; open lays the player WebView over the list, track saves resume points
 * into the "recent" preference, and close removes the player again. Episode navigation shares
 * series, selected and totalSeasons between the pickers, the dialogs and the key handler, and
 * event reporting runs only while an anonymous id is stored.
 */
package personal.reel.tv.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in fields used on the UI thread. The three executors do network work and hand
 * their results back through runOnUiThread before any view is changed.
 */
public class Main extends Activity {
/**
 * Base addresses of the two sites, each ending in a slash. Paths are appended after dropping their
 * leading slash, and startsWith checks on these prefixes decide which saved history links may be
 * opened and where a hidden WebView may navigate.
 */
final String cine="https://cinejoy.pk/",look="https://www.lookmovie2.to/";
/**
 * ARGB colours: white is opaque and is used for text and focus outlines, dark is the
 * background, and red is the logo colour, which badges and progress fills repeat.
 */
final int white=0xffffffff,dark=0xff0a0a0c,red=0xffed233b;
/**
 * pool runs chart, search and episode-list fetches two at a time, so a chart page with four
 * shelves loads in waves. pictures runs image downloads on their own threads, so posters don't
 * wait behind page fetches. previousFocus keeps the view that was focused before the player
 * opened, so close can return focus there.
 */
ScrollView home;LinearLayout list;EditText query;FrameLayout root;View previousFocus;Button privacy;ExecutorService pool=Executors.newFixedThreadPool(2),pictures=Executors.newFixedThreadPool(4);
/**
 * Poster cache bounded by bitmap memory rather than entry count, because sizeOf returns each
 * bitmap's byte count. For example, a 400×600 ARGB_8888 image takes 960,000 bytes, so about twelve
 * of them fit before the least recently used are evicted.
 */
final LruCache<String,Bitmap> cache=new LruCache<String,Bitmap>(12_000_000){protected int sizeOf(String k,Bitmap b){return b.getByteCount();}};
/**
 * art maps a chart title to its image address, so search results without their own poster can
 * reuse it. chosen and cover hold the last chart pick; full and exit hold the page's fullscreen
 * view and its callback. epoch is bumped by every list rebuild and checked by pending callbacks.
 * series and selected (an index into series, -1 when no episode plays) drive the episode dialogs.
 * heartbeat reports active time every 30 seconds and stops rescheduling once foreground is false.
 * region is 0 for Sri Lanka and 1 for USA.
 */
final HashMap<String,String>art=new HashMap<>();WebView web;WebView catalog;String cover="",chosen="";View full;WebChromeClient.CustomViewCallback exit;String currentTitle="",currentArt="";final ExecutorService reports=Executors.newSingleThreadExecutor();boolean foreground,browsing;long since;final Runnable heartbeat=new Runnable(){public void run(){if(foreground){reportTime();root.postDelayed(this,30_000);}}};int region,epoch;ArrayList<Episode>series=new ArrayList<>();int selected=-1;String showName="";
/**
 * x and y are the pointer centre in root pixels. In dispatchKeyEvent a D-pad press moves it 7 dp,
 * repeats one to five move it 13 dp and later repeats 24 dp, clamped two pixels inside the root.
 * Hitting the top or bottom edge also scrolls the page by 56 dp. hold fires 600 ms after OK goes
 * down and sets held, so the release doesn't tap as well. cineRequest is bumped to stop running
 * season polls. automatic stays true while script drives the page and is cleared by most key
 * presses.
 */
View cursor;int x,y,cineRequest;Runnable fade=()->{if(cursor!=null)cursor.setVisibility(View.INVISIBLE);};boolean held;Runnable hold=()->{if(web!=null){held=true;menu();}};WebView cinePage;int totalSeasons;String seriesPoster="";boolean automatic,fromChart;
/**
 * dp converts density-independent units to rounded pixels; for example, at density 1.5, dp(15) is
 * 22.5, which rounds to 23. box returns a new rounded drawable on every call, so the focus
 * listeners swap colours without sharing a drawable.
 */
int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}GradientDrawable box(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
/**
 * Unlike text, label appends the new view straight to the end of list, so the order of calls sets
 * the on-screen order.
 */
TextView label(String t,int s,int c){TextView v=new TextView(this);v.setText(t);v.setTextColor(c);v.setTextSize(s);v.setPadding(0,dp(6),0,dp(6));list.addView(v);return v;}
/**
 * Sizes the button by its parent. In a vertical parent it fills the width with weight 0. In a
 * horizontal parent it gets width 0 and weight 1, so the buttons in a row share its width equally.
 * The height is always 48 dp. Focus swaps the fill and text colours. The button is returned so
 * callers can focus it, keep it or replace its layout.
 */
Button button(LinearLayout p,String t,Runnable r){Button b=new Button(this);b.setText(t);b.setTextSize(16);b.setAllCaps(false);b.setSingleLine();b.setTextColor(white);b.setBackground(box(0xff25252b,10));b.setOnFocusChangeListener((v,f)->{b.setBackground(box(f?white:0xff25252b,10));b.setTextColor(f?dark:white);});b.setOnClickListener(v->r.run());LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(p.getOrientation()==LinearLayout.VERTICAL?LinearLayout.LayoutParams.MATCH_PARENT:0,dp(48),p.getOrientation()==LinearLayout.VERTICAL?0:1);l.setMargins(0,dp(4),dp(8),dp(4));p.addView(b,l);return b;}
/**
 * The root frame stacks the home list under any WebViews added later. Child 0 of list is the top
 * bar; charts and search both clear list from index 1, so the bar survives every rebuild.
 */
public void onCreate(Bundle state){super.onCreate(state);root=new FrameLayout(this);root.setBackgroundColor(dark);setContentView(root);home=new ScrollView(this);root.addView(home);list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(32),dp(9),dp(26),dp(40));home.addView(list);
// The bar's children are, in order, logo, query, Search, Home, Sri Lanka, USA and Privacy, so
// index 3 is Home; onBackPressed focuses the same index. netflix runs while region is still 0, so
// the first page shows the Sri Lanka charts.
LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);list.addView(bar);TextView logo=text("R E E L",22,red);logo.setTypeface(null,Typeface.BOLD);bar.addView(logo,dp(105),LinearLayout.LayoutParams.WRAP_CONTENT);query=new EditText(this);query.setHint("Search movies or shows");query.setTextSize(16);query.setSingleLine();query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);query.setOnEditorActionListener((v,i,e)->{search();return true;});bar.addView(query,new LinearLayout.LayoutParams(0,dp(52),2));button(bar,"Search",this::search);button(bar,"Home",this::netflix);button(bar,"Sri Lanka",()->charts(0));button(bar,"USA",()->charts(1));privacy=button(bar,"Privacy",this::settings);netflix();bar.getChildAt(3).requestFocus();}
/**
 * Blocking read, so it is called only from background threads. The body is decoded as UTF-8
 * whatever the server declares. Reading stops once 4,500,000 characters are held; because the
 * check runs before each append, one more block of up to 8192 characters may be added. A failed
 * HTTP status makes getInputStream throw, and the exception reaches the caller like any other
 * failure.
 */
String fetch(String u)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();c.setConnectTimeout(9000);c.setReadTimeout(15000);c.setRequestProperty("Accept-Language","en-US");try(Reader r=new InputStreamReader(c.getInputStream(),"UTF-8")){char[] b=new char[8192];StringBuilder s=new StringBuilder();for(int n;(n=r.read(b))!=-1&&s.length()<4_500_000;)s.append(b,0,n);return s.toString();}finally{c.disconnect();}}
/**
 * Returns capture group 1 of the first match. DOTALL lets a dot span line breaks in HTML. A
 * missing match throws, so callers either skip that piece of data or abandon the whole step.
 */
String match(String s,String r)throws Exception{Matcher m=Pattern.compile(r,Pattern.DOTALL).matcher(s);if(!m.find())throw new IOException("Missing data");return m.group(1);}
// Loads artwork in the background, only over https from the known image hosts
void image(ImageView v,String u){v.setTag(u);v.setScaleType(ImageView.ScaleType.CENTER_CROP);if(u.isEmpty())return;Bitmap b=cache.get(u);if(b!=null){v.setImageBitmap(b);return;}pictures.execute(()->{try{if(cache.get(u)==null){URL l=new URL(u);String h=l.getHost();if(!l.getProtocol().equals("https")||(!h.endsWith(".nflxso.net")&&!h.endsWith(".nflximg.net")&&!h.equals("www.lookmovie2.to")&&!h.equals("image.tmdb.org")&&!h.equals("cinejoy.pk")))return;HttpURLConnection c=(HttpURLConnection)l.openConnection();c.setConnectTimeout(5500);c.setReadTimeout(9000);try(InputStream i=c.getInputStream()){Bitmap d=BitmapFactory.decodeStream(i);if(d!=null)cache.put(u,d);}finally{c.disconnect();}}runOnUiThread(()->{if(u.equals(v.getTag())&&v.isAttachedToWindow())v.setImageBitmap(cache.get(u));});}catch(Exception ignored){}});}
/**
 * Builds a styled TextView without attaching it; the caller picks the parent and layout.
 */
TextView text(String s,int z,int c){TextView v=new TextView(this);v.setText(s);v.setTextSize(z);v.setTextColor(c);v.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return v;}
/**
 * Adds a bold heading and a horizontally scrolling row to list, and stores the heading in the
 * row's tag so background results can later update it through row.getTag().
 */
LinearLayout shelf(String title){TextView h=label(title,18,white);h.setTypeface(null,Typeface.BOLD);h.setPadding(0,dp(12),0,dp(3));HorizontalScrollView s=new HorizontalScrollView(this);s.setHorizontalScrollBarEnabled(false);LinearLayout r=new LinearLayout(this);s.addView(r);list.addView(s);r.setTag(h);return r;}
/**
 * Turns any view into a focusable tile. On focus it draws a 3 dp white outline as a foreground over
 * the content and restores full opacity; unfocused tiles get a transparent stroke and 92% alpha.
 */
void frame(View v,Runnable r){v.setFocusable(true);v.setClickable(true);v.setOnClickListener(c->r.run());v.setOnFocusChangeListener((c,f)->{GradientDrawable drawable=box(0,5);drawable.setStroke(dp(3),f?white:0);c.setForeground(drawable);c.setAlpha(f?1:.92f);});}
/**
 * A negative progress makes a 143×165 dp poster card. Zero or more makes a 215×106 dp landscape
 * card with a progress bar whose fill is width*progress/100 dp, at least 3; for example, 40% gives
 * 86 dp. Layers are added as poster, darkening gradient, rank badge (only when rank is above 0),
 * caption, rail and fill, so each later layer draws over the earlier ones.
 */
void card(LinearLayout row,int rank,String title,String art,int progress,Runnable task){FrameLayout frame=new FrameLayout(this);frame.setContentDescription(title);frame(frame,task);int width=progress<0?143:215,height=progress<0?165:106;LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(width),dp(height));p.setMargins(0,dp(3),dp(10),dp(3));row.addView(frame,p);frame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff363947,0xff16171c}));ImageView poster=new ImageView(this);frame.addView(poster,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);image(poster,art);View fade=new View(this);fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0x18000000,0xff000000}));frame.addView(fade,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);if(rank>0){TextView badge=text(" "+rank+" ",15,white);badge.setBackgroundColor(red);badge.setGravity(Gravity.CENTER);frame.addView(badge,new FrameLayout.LayoutParams(dp(30),dp(26),Gravity.TOP|Gravity.RIGHT));}TextView caption=text(title,14,white);caption.setMaxLines(3);caption.setEllipsize(TextUtils.TruncateAt.END);caption.setPadding(dp(9),0,dp(8),dp(10));caption.setShadowLayer(3,0,1,Color.BLACK);frame.addView(caption,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));if(progress>=0){View rail=new View(this);rail.setBackgroundColor(0xff65656b);frame.addView(rail,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(4),Gravity.BOTTOM));View fill=new View(this);fill.setBackgroundColor(red);frame.addView(fill,new FrameLayout.LayoutParams(dp(Math.max(3,width*progress/100)),dp(4),Gravity.BOTTOM));}}
/**
 * Strips a trailing season or part label, ignoring case, so "Show: Season 2" and "Show: Limited
 * Series" both search as "Show". cover is kept for open, which uses it while the query still
 * equals chosen.
 */
void choose(String t,String img){chosen=t.replaceFirst("(?i): (Season [0-9]+.*|Limited Series|Part [0-9]+.*|Miniseries)$","");cover=img;query.setText(chosen);search();fromChart=true;}
/**
 * Rebuilds the charts for the last chosen region; Home, Reload, close and history removal all come
 * through here.
 */
void netflix(){charts(region);}
/**
 * Cancels any show or search page, takes a new version from epoch and rebuilds list below the bar:
 * a hero banner, the Continue watching row, then one shelf per section (0–2 for Sri Lanka, 1–4 for
 * USA), each fetched as one pool task. A page whose title lacks the region name counts as a
 * failure. pics stays index-aligned with titles because an empty string is added when no image is
 * found. The first section's top title fills the hero. Results from an older version are
 * discarded, and a failed shelf shows a Reload button.
 */
void charts(int requested){releaseShow();stopCatalog();int version=++epoch;browsing=true;fromChart=false;region=requested;((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(),0);list.removeViews(1,list.getChildCount()-1);FrameLayout hero=new FrameLayout(this);list.addView(hero,LinearLayout.LayoutParams.MATCH_PARENT,dp(186));hero.setBackgroundColor(0xff1b1c21);final ImageView poster=new ImageView(this);hero.addView(poster,new FrameLayout.LayoutParams(dp(550),FrameLayout.LayoutParams.MATCH_PARENT,Gravity.RIGHT));View wash=new View(this);wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{dark,dark,0xaa0a0a0c,0,0}));hero.addView(wash,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);copy.setGravity(Gravity.CENTER_VERTICAL);copy.setPadding(dp(18),0,0,0);hero.addView(copy,dp(420),FrameLayout.LayoutParams.MATCH_PARENT);copy.addView(text(requested==0?"NETFLIX    /    SRI LANKA":"NETFLIX    /    UNITED STATES",13,0xffff5262));final TextView title=text("Loading today’s picks…",31,white);title.setTypeface(null,Typeface.BOLD);title.setMaxLines(2);copy.addView(title);final TextView description=text("",14,0xffdddddf);description.setMaxLines(3);description.setEllipsize(TextUtils.TruncateAt.END);copy.addView(description);final TextView play=text("  ▶   Find sources  ",14,dark);play.setBackground(box(white,4));play.setGravity(Gravity.CENTER);LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(31));pl.topMargin=dp(8);copy.addView(play,pl);play.setVisibility(View.INVISIBLE);historyRow();String[]heads={"Trending now","Top 10 movies","Top 10 shows","Daily movies","Daily shows"};int[]sections=requested==0?new int[]{0,1,2}:new int[]{1,2,3,4};for(int section:sections){String heading=heads[section];LinearLayout row=shelf(heading+"    ·    Loading…");TextView header=(TextView)row.getTag();boolean selectFeature=section==sections[0];pool.execute(()->{ArrayList<String>titles=new ArrayList<>(),pics=new ArrayList<>();String region=requested==0?"Sri Lanka":"United States";String backdrop="";String synopsis="";try{if(section>=3){String whole=fetch("https://www.whats-on-netflix.com/most-popular/");String country=whole.substring(whole.indexOf("id=\"won-mp-country-US\""));region=match(country,"United States top 10 [^A-Za-z]+([^<]+)")+"   ·   What's on Netflix";String body=country.substring(country.indexOf(section==3?"aria-label=\"Movies\"":"aria-label=\"TV series\""));Matcher m=Pattern.compile("data-won-mp-trend-title=\"([^\"]+)\"").matcher(body.substring(0,body.indexOf("</table>")));while(m.find()&&titles.size()<10)titles.add(Html.fromHtml(m.group(1),Html.FROM_HTML_MODE_LEGACY).toString());}else{String u="https://www.netflix.com/lk/";if(section!=0)u="https://www.netflix.com/tudum/top10/"+(requested==0?"sri-lanka":"united-states")+(section==2?"/tv":"");String h=fetch(u);if(!match(h,"<title[^>]*>(.*?)</title>").contains(region))throw new IOException();if(section!=0)region="Week   "+match(h,"filters-week-select-selected.>([^<]+)");Matcher m=Pattern.compile(section==0?"top-10-element-[0-9]+.{0,2500}?</span>([^<]+)</div>":"top10-table-row-title.{0,2500}?<button>([^<]+)</button>",Pattern.DOTALL).matcher(h);while(m.find()&&titles.size()<10){titles.add(Html.fromHtml(m.group(1),Html.FROM_HTML_MODE_LEGACY).toString());try{pics.add(match(m.group(),section==0?"url[(]([^)]+)[)]":"src=\"([^\"]+)").replace("&amp;","&"));}catch(Exception e){pics.add("");}}if(section==0&&!titles.isEmpty()){int start=h.lastIndexOf(pics.get(0));if(start>=0){String slice=h.substring(start,Math.min(start+4000,h.length()));backdrop=match(slice,"BILLBOARD.{0,900}?\\\"url\\\":\\\"([^\\\"]+)");synopsis=match(slice,"shortSynopsis\\\":\\\"([^\\\"]+)").replace("\\'","'");}}}}catch(Exception e){Log.w("Reel","Chart unavailable "+e.getClass().getSimpleName());}final String source=region,artwork=backdrop,about=synopsis;runOnUiThread(()->{if(epoch!=version)return;header.setText(heading+"    ·    "+(titles.isEmpty()?"Unavailable":source));if(titles.isEmpty()){button(row,"Reload lists",this::netflix).setLayoutParams(new LinearLayout.LayoutParams(dp(170),dp(46)));if(selectFeature)title.setText("Browse the charts below");return;}if(selectFeature){String winner=titles.get(0),picture=pics.get(0);title.setText(winner);description.setText(about.isEmpty()?"#1    •    "+heading:about);image(poster,artwork.isEmpty()?picture:artwork);play.setVisibility(View.VISIBLE);frame(hero,()->choose(winner,picture));}for(int i=0;i<titles.size();i++){String name=titles.get(i),picture=i<pics.size()?pics.get(i):art.getOrDefault(name,"");if(!picture.isEmpty())art.put(name,picture);card(row,i+1,name,picture,-1,()->choose(name,picture));}});});}home.scrollTo(0,0);}
/**
 * Reads the saved Continue watching list from the activity's preferences. A missing or unreadable
 * value gives an empty array, so callers never handle a parse error.
 */
JSONArray history(){try{return new JSONArray(getPreferences(MODE_PRIVATE).getString("recent","[]"));}catch(Exception e){return new JSONArray();}}
/**
 * Skips the row when nothing is saved. Clicking an entry opens it only if its address starts with
 * one of the two site prefixes. The title and art are set after open, because open overwrites them
 * from the query. A long press keeps every entry except this exact object, saves the rest and
 * rebuilds the page, so the card disappears at once.
 */
void historyRow(){JSONArray history=history();if(history.length()==0)return;LinearLayout row=shelf("Continue watching");for(int i=0;i<history.length();i++){JSONObject item=history.optJSONObject(i);if(item==null)continue;String video=item.optString("url"),name=item.optString("title"),image=item.optString("poster");card(row,0,"▶  "+name,image,item.optInt("progress"),()->{if(!video.startsWith(cine)&&!video.startsWith(look))return;open(video);currentTitle=name;currentArt=image;});row.getChildAt(row.getChildCount()-1).setOnLongClickListener(v->{JSONArray kept=new JSONArray();for(int k=0;k<history.length();k++)if(history.optJSONObject(k)!=item)kept.put(history.optJSONObject(k));getPreferences(MODE_PRIVATE).edit().putString("recent",kept.toString()).apply();netflix();toast("Removed from Continue watching");return true;});}}
/**
 * Allow stores a fresh random id only when analytics was off, then resets the active-time mark and
 * sends a visit; Turn off removes the id. report sends only while an id is stored, and each queued
 * task rechecks that the id is unchanged, so turning off also drops events already waiting in the
 * queue.
 */
void settings(){boolean enabled=getPreferences(MODE_PRIVATE).getBoolean("analytics",false);new AlertDialog.Builder(this).setTitle("Optional analytics · "+(enabled?"On":"Off")).setMessage("Share a random device ID, approximate country, active time and titles played with Reel TV for 30 days. No account required. Continue watching always stays on this TV.").setPositiveButton("Allow",(d,w)->{if(!enabled){getPreferences(MODE_PRIVATE).edit().putBoolean("analytics",true).putString("anon",UUID.randomUUID().toString()).apply();since=SystemClock.elapsedRealtime();report("visit","",0);}}).setNegativeButton("Turn off",(d,w)->getPreferences(MODE_PRIVATE).edit().putBoolean("analytics",false).remove("anon").apply()).show();}
// Sends an event only while analytics is allowed (an anonymous id is stored)
void report(String kind,String title,int seconds){String anon=getPreferences(MODE_PRIVATE).getString("anon","");if(anon.isEmpty()||reports.isShutdown())return;reports.execute(()->{if(!anon.equals(getPreferences(MODE_PRIVATE).getString("anon","")))return;HttpURLConnection c=null;try{byte[]payload=new JSONObject().put("device",anon).put("kind",kind).put("client","tv").put("title",title.substring(0,Math.min(150,title.length()))).put("seconds",seconds).toString().getBytes("UTF-8");c=(HttpURLConnection)new URL("https://analytics.example/api/event").openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setRequestMethod("POST");c.setDoOutput(true);c.setFixedLengthStreamingMode(payload.length);c.setRequestProperty("Content-Type","application/json");try(OutputStream out=c.getOutputStream()){out.write(payload);}c.getResponseCode();}catch(Exception ignored){}finally{if(c!=null)c.disconnect();}});}
/**
 * Counts whole seconds since the last mark and moves the mark forward either way. Only spans of 1
 * to 60 seconds are reported, so a normal heartbeat sends 30, while a longer gap such as 95
 * seconds is dropped.
 */
void reportTime(){long now=SystemClock.elapsedRealtime();int seconds=(int)((now-since)/1000);since=now;if(seconds>0&&seconds<=60)report("active","",seconds);}
// Seeks to the saved position, then every few seconds stores progress and counts watched time
void track(WebView view,String source){JSONArray history=history();int resume=0;for(int i=0;i<history.length();i++)if(source.equals(history.optJSONObject(i).optString("url")))resume=history.optJSONObject(i).optInt("seconds");int target=resume;view.postDelayed(new Runnable(){int last=-1,pending;String reporter="";public void run(){if(web!=view)return;view.evaluateJavascript("(()=>{let v=[...document.querySelectorAll('video')].sort((a,b)=>b.clientWidth-a.clientWidth)[0];if(!v||!Number.isFinite(v.duration)||v.duration<60||v.readyState<1)return null;if(!v.reelSeek&&"+target+">4&&v.currentTime<5&&v.duration>"+target+"){v.reelSeek=true;v.currentTime="+target+";return null}return [Math.floor(v.currentTime),Math.ceil(v.duration)]})()",value->{if(web!=view)return;try{JSONArray r=new JSONArray(value);int now=r.getInt(0),total=r.getInt(1);String anon=getPreferences(MODE_PRIVATE).getString("anon","");if(!foreground||!anon.equals(reporter)){pending=0;last=-1;}if(foreground&&!anon.isEmpty()&&last>=0&&now>last&&now-last<=6){pending+=now-last;if(pending>=8){report("watch",currentTitle,pending);pending=0;}}reporter=anon;last=foreground?now:-1;if(now>=4){JSONArray old=history();JSONArray next=new JSONArray();if(now<total*.97)next.put(new JSONObject().put("title",currentTitle).put("poster",currentArt).put("url",source).put("seconds",now).put("progress",now*100/total));for(int i=0;i<old.length()&&next.length()<5;i++){String entry=old.getJSONObject(i).getString("url");if(!source.equals(entry))next.put(old.get(i));}getPreferences(MODE_PRIVATE).edit().putString("recent",next.toString()).apply();}}catch(Exception ignored){}view.postDelayed(this,4000);});}},1800);}
/**
 * Bumping cineRequest makes any running readSeason poll stop on its next turn. Destroying the page
 * and nulling cinePage switches seasons and adjacent back to the fully loaded list mode.
 */
void releaseShow(){cineRequest++;if(cinePage!=null){root.removeView(cinePage);cinePage.destroy();cinePage=null;}}
/**
 * Loads the show page in an invisible, unfocusable WebView placed under the home list at full root
 * size, so the page's script lays it out as if on screen. Navigation away from the cine prefix is
 * blocked. series is cleared because cine seasons are read one at a time. readSeason(0) polls
 * every 900 ms, up to 40 times, for the season count, then opens the seasons dialog.
 */
void cinePicker(String u,String name){releaseShow();stopCatalog();showName=name;series.clear();selected=-1;final WebView v=cinePage=new WebView(this);root.addView(v,0,new FrameLayout.LayoutParams(root.getWidth(),root.getHeight()));v.setAlpha(0);v.setFocusable(false);v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);WebSettings settings=v.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);v.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest r){return !r.getUrl().toString().startsWith(cine);}});v.loadUrl(u);readSeason(0);}
// Polls the hidden show page until it lists the seasons (season 0) or the episodes of one season
void readSeason(int season){final WebView v=cinePage;final int request=++cineRequest;final AlertDialog wait=new AlertDialog.Builder(this).setTitle(showName).setMessage(season==0?"Loading seasons…":"Loading season "+season+"…").setNegativeButton("Cancel",null).show();v.postDelayed(new Runnable(){int count;public void run(){if(cinePage!=v||cineRequest!=request||!wait.isShowing())return;v.evaluateJavascript("(()=>{let target="+season+",body=document.body.innerText,buttons=[...document.querySelectorAll('button')],links=[...document.links].filter(a=>/^[/]watch[/]tv[/][0-9]+[/][0-9]+[/][0-9]+$/.test(a.pathname));if(!links.length)return null;let n=+(body.match(/Seasons?[^0-9]{1,6}([0-9]+)/i)||[])[1]||1;if(!target)return [n];let rows=links.filter(a=>+a.pathname.split('/')[4]===target);if(rows.length)return [n,...rows.map(a=>[a.pathname,a.innerText.trim().split(String.fromCharCode(10)).slice(0,2).join(' ')])];let re=/^(Season|Series) +[0-9]+$/i,opener=buttons.find(b=>re.test(b.innerText.trim()));let option=[...document.querySelectorAll('button,li,div,span,[role=option]')].find(b=>b.getClientRects().length&&re.test(b.innerText.trim())&&+b.innerText.trim().split(' ').pop()===target);if(option)option.click();else if(opener)opener.click();return null})()",value->{if(cinePage!=v||cineRequest!=request||!wait.isShowing())return;try{JSONArray found=new JSONArray(value);if(season==0){totalSeasons=Math.min(200,found.getInt(0));wait.dismiss();seasons();return;}ArrayList<Episode>episodes=new ArrayList<>();HashSet<Integer>seen=new HashSet<>();for(int i=1;i<found.length();i++){JSONArray row=found.getJSONArray(i);String link=row.getString(0);if(link.matches("/watch/tv/[0-9]+/"+season+"/[0-9]+")){int number=Integer.parseInt(link.substring(link.lastIndexOf('/')+1));if(seen.add(number))episodes.add(new Episode(season,number,row.getString(1).replaceFirst("^E[0-9]+ +",""),cine+link.substring(1)));}}if(!episodes.isEmpty()){episodes.sort(Comparator.comparingInt(e->e.number));series.removeIf(e->e.season==season&&selected<0);series.addAll(episodes);wait.dismiss();episodes(season);return;}}catch(Exception ignored){}if(++count<(season==0?40:12))v.postDelayed(this,900);else{wait.dismiss();toast("Could not load this season. Try the other source.");if(season!=0)seasons();}});}},200);}
/**
 * Fetches the show page to find its play page, then reads the window.seasons string literal.
 * Wrapping that literal in a one-element JSON array lets the parser undo its escapes before the
 * text is parsed again as an object of seasons and episodes. Each episode address is the play page
 * plus a fragment; for example, season 2, episode 5 with id 123 gives #S2-E5-123. A cancelled
 * dialog or a newer epoch drops the result. An empty list opens the show page itself; otherwise
 * episodes are sorted by season, then number.
 */
void showPicker(String u,String name){releaseShow();final int version=++epoch;stopCatalog();final AlertDialog waiting=new AlertDialog.Builder(this).setTitle(name).setMessage("Loading seasons…").setNegativeButton("Cancel",null).show();pool.execute(()->{ArrayList<Episode> found=new ArrayList<>();try{String page=look+match(fetch(u),"href=\"/(shows/play/[a-zA-Z0-9_-]+)\"");JSONObject all=new JSONObject(new JSONArray("[\""+match(fetch(page),"window[.]seasons='(.*?)';").replace("\\'","'")+"\"]").getString(0));Iterator<String> seasons=all.keys();while(seasons.hasNext()){String s=seasons.next();JSONObject episodes=all.getJSONObject(s).getJSONObject("episodes");Iterator<String> numbers=episodes.keys();while(numbers.hasNext()){String episode=numbers.next();JSONObject meta=episodes.getJSONObject(episode);int season=Integer.parseInt(s),number=Integer.parseInt(episode);found.add(new Episode(season,number,meta.optString("title",""),page+"#S"+season+"-E"+number+"-"+meta.getInt("id_episode")));}}}catch(Exception e){Log.w("Reel","Episode list "+e.getClass().getSimpleName());}runOnUiThread(()->{if(!waiting.isShowing()||isFinishing()||isDestroyed())return;waiting.dismiss();if(version!=epoch)return;if(found.isEmpty()){toast("Episode list unavailable. Opening show.");open(u);return;}found.sort(Comparator.<Episode>comparingInt(e->e.season).thenComparingInt(e->e.number));series=found;showName=name;selected=-1;seasons();});});}
/**
 * For a cine show the dialog offers every season from 1 to totalSeasons, loaded or not. Otherwise
 * it offers each distinct season in series, which is already sorted. The playing episode's season
 * is preselected, or the first row when none plays.
 */
void seasons(){ArrayList<Integer>ids=new ArrayList<>();ArrayList<String>labels=new ArrayList<>();if(cinePage!=null)for(int s=1;s<=totalSeasons;s++){ids.add(s);labels.add("Season "+s);}else for(Episode e:series)if(!ids.contains(e.season)){ids.add(e.season);labels.add("Season "+e.season);}int current=selected<0?0:ids.indexOf(series.get(selected).season);new AlertDialog.Builder(this).setTitle(showName).setSingleChoiceItems(labels.toArray(new String[0]),current,(d,which)->{d.dismiss();episodes(ids.get(which));}).show();}
/**
 * positions maps each dialog row back to its index in series. For a cine show with no loaded
 * episodes for this season, it starts readSeason instead, which calls back here once the episodes
 * arrive. Cancelling returns to the seasons dialog.
 */
void episodes(int season){ArrayList<String>labels=new ArrayList<>();ArrayList<Integer>positions=new ArrayList<>();for(int i=0;i<series.size();i++)if(series.get(i).season==season){positions.add(i);labels.add(series.get(i).name());}if(positions.isEmpty()&&cinePage!=null){readSeason(season);return;}new AlertDialog.Builder(this).setTitle(showName+"   /   Season "+season).setSingleChoiceItems(labels.toArray(new String[0]),Math.max(0,positions.indexOf(selected)),(dlg,which)->{dlg.dismiss();playEpisode(positions.get(which));}).setOnCancelListener(d->seasons()).show();}
/**
 * Moves by direction, +1 or -1. A cine show holds only loaded seasons, so stepping past the
 * current season opens the neighbouring season's dialog, within 1..totalSeasons; for example,
 * going forward from the last episode of season 1 opens season 2. Otherwise series is one sorted
 * list of all seasons, so the next index simply continues into the next season, and playEpisode
 * rejects indexes outside it.
 */
void adjacent(int direction){if(selected<0)return;int next=selected+direction;if(cinePage!=null&&(next<0||next>=series.size()||series.get(next).season!=series.get(selected).season)){int season=series.get(selected).season+direction;if(season>0&&season<=totalSeasons)episodes(season);else toast("No further episodes");return;}playEpisode(next);}
/**
 * Closes any open player first, so only one player WebView exists at a time. open resets selected,
 * title and art, so they are set after it, giving a title such as "Name   S1 E3".
 */
void playEpisode(int index){if(index<0||index>=series.size()){toast("No further episodes");return;}if(web!=null)close();Episode episode=series.get(index);open(episode.url);currentArt=seriesPoster;currentTitle=showName+"   S"+episode.season+" E"+episode.number;selected=index;toast(episode.name()+"   •   ↑ Seasons   •   Back for episodes");}
/**
 * Destroys the hidden search page. Nulling catalog makes the pending poll in cineResults stop at
 * its v != catalog check.
 */
void stopCatalog(){if(catalog!=null){root.removeView(catalog);catalog.destroy();catalog=null;}}
// Loads the search page in a hidden WebView and reads the result links once they appear
void cineResults(String encoded,int version,TextView header,LinearLayout row){stopCatalog();final WebView v=catalog=new WebView(this);root.addView(v,0,new FrameLayout.LayoutParams(root.getWidth(),root.getHeight()));v.setAlpha(0);v.setFocusable(false);v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);WebSettings settings=v.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);v.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest r){return !r.getUrl().toString().startsWith(cine);}});v.loadUrl(cine+"search/"+encoded);root.postDelayed(new Runnable(){int count;public void run(){if(v!=catalog||version!=epoch)return;v.evaluateJavascript("(()=>[...document.links].filter(a=>a.origin===location.origin&&/^[/](movie|series)[/]/.test(a.pathname)).slice(0,32).map(a=>[a.pathname,a.innerText.trim()||a.querySelector('img')?.alt||a.title,a.querySelector('img')?.currentSrc||'']))()",value->{if(v!=catalog||version!=epoch)return;HashSet<String> seen=new HashSet<>();try{JSONArray found=new JSONArray(value);for(int i=0;i<found.length();i++){JSONArray entry=found.getJSONArray(i);String path=entry.getString(0);if(path.matches("/(movie|series)/[A-Za-z0-9_%\\.-]+/?")&&seen.add(path)){String name=entry.optString(1,"").replace('\n',' ');String image=entry.optString(2,"");if(name.isEmpty())name=Uri.decode(path.substring(path.lastIndexOf('/')+1)).replace('-',' ');final String title=name;card(row,0,title+"  ·  "+(path.startsWith("/movie/")?"Movie":"Series"),image,-1,()->{String u=cine+path.substring(1);if(path.startsWith("/series/")){seriesPoster=image;cinePicker(u,title);}else{open(u);currentTitle=title;if(!image.isEmpty())currentArt=image;}});}}}catch(Exception ignored){}if(seen.isEmpty()&&++count<32)root.postDelayed(this,900);else{header.setText(seen.isEmpty()?"CINEJOY   ·   No results received. Select Cinejoy to retry.":"CINEJOY");Log.i("Reel","Cinejoy results "+seen.size());stopCatalog();}});}},1000);}
/**
 * Searches every provider.
 */
void search(){search("all");}
/**
 * Cancels earlier work, takes a new version and rebuilds the list under the bar. Uri.encode still
 * leaves apostrophes unencoded, so they are replaced by %27; for example, "Ocean's 11" becomes
 * Ocean%27s%2011. cineResults fills the cine shelf by polling the hidden search page every 900 ms,
 * up to 32 times. Each look kind is one pool request whose reply is read up to 2,000,000
 * characters. It shows at most 20 results, and only those whose slug uses letters, digits, '_' and
 * '-', since the slug goes into the click address.
 */
void search(String provider){releaseShow();browsing=false;fromChart=false;stopCatalog();final int version=++epoch;((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(),0);list.removeViews(1,list.getChildCount()-1);home.scrollTo(0,0);String keywords=query.getText().toString().trim(),sanitized=Uri.encode(keywords,"").replace("'","%27");label(keywords.isEmpty()?"ENTER A TITLE TO SEARCH":"FILTER RESULTS",13,white);LinearLayout choices=new LinearLayout(this);list.addView(choices);String[]sources={"all","cine","movies","shows"};for(String source:sources){Button choice=button(choices,source.equals("all")?"All":source.equals("cine")?"Cinejoy":"LookMovie · "+source,()->{if(query.length()==0){query.requestFocus();toast("Enter a title first");}else search(source);});if(!keywords.isEmpty()&&provider.equals(source))choice.requestFocus();}if(keywords.isEmpty()){query.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(query,InputMethodManager.SHOW_IMPLICIT);button(list,"Sintel  ·  Stream trailer from W3C",()->open("trailer"));button(list,"Test playback  ·  30 seconds",()->open(null));return;}if(provider.equals("cine")||provider.equals("all")){LinearLayout row=shelf("CINEJOY   ·   Searching…");cineResults(sanitized,version,(TextView)row.getTag(),row);}for(String kind:new String[]{"movies","shows"})if(provider.equals("all")||provider.equals(kind)){LinearLayout row=shelf("LOOKMOVIE   /   "+kind.toUpperCase()+"    ·    Searching…");TextView header=(TextView)row.getTag();pool.execute(()->{JSONArray found=null;try{HttpURLConnection c=(HttpURLConnection)new URL(look+"api/v1/"+kind+"/do-search/?q="+sanitized).openConnection();c.setConnectTimeout(6000);c.setReadTimeout(9000);try(BufferedReader reader=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"))){StringBuilder json=new StringBuilder();for(String line;json.length()<2_000_000&&(line=reader.readLine())!=null;)json.append(line);found=new JSONObject(json.toString()).getJSONArray("result");}finally{c.disconnect();}}catch(Exception e){Log.w("Reel",kind+" search failed: "+e.getClass().getSimpleName());}JSONArray results=found;runOnUiThread(()->{if(epoch!=version)return;header.setText("LOOKMOVIE   /   "+kind.toUpperCase()+(results==null?"    ·    Select this source to retry":results.length()==0?"    ·    No matches":""));if(results!=null)for(int i=0;i<Math.min(20,results.length());i++){JSONObject item=results.optJSONObject(i);if(item==null||!item.optString("slug").matches("[A-Za-z0-9_-]+"))continue;String small=item.optJSONObject("poster")==null?"":item.optJSONObject("poster").optString("w200","");String poster=small.startsWith("/images/")?look+small.substring(1):art.getOrDefault(item.optString("title"),"");String slug=item.optString("slug");String title=item.optString("title");card(row,0,title+"  ·  "+item.optString("year"),poster,-1,()->{String u=look+kind+"/view/"+slug;if(kind.equals("shows")){seriesPoster=poster;showPicker(u,title);}else{open(u);currentTitle=title;if(!poster.isEmpty())currentArt=poster;}});}});});}}
/**
 * Shows a short on-screen message, for hints and failures while the player or a dialog is up.
 */
void toast(String message){Toast.makeText(this,message,Toast.LENGTH_SHORT).show();}
// Clicks through the site's start and ad screens until the video plays
void assist(WebView view){view.postDelayed(new Runnable(){int count;public void run(){if(web!=view||!automatic||count++>70)return;view.evaluateJavascript("(()=>{if(location.origin!=='https://www.lookmovie2.to')return 'wait';let $=s=>document.querySelector(s),visible=e=>e&&e.getClientRects().length&&getComputedStyle(e).visibility!=='hidden';let a=$('a.round-button[href^=\"/movies/play/\"]');if(visible(a)&&!window.reelStarted){window.reelStarted=true;a.click();return 'open'}let close=$('button.pre-init-ads--close'),timer=[...document.querySelectorAll('.player-pre-init-ads_timer__value')].find(visible);if(visible(close)&&!close.disabled&&(!timer||timer.textContent.trim()==='0')&&!window.reelClosed){window.reelClosed=true;close.click();return 'dismiss'}let v=$('video#video_player,video#video_player_html5_api,.player__wrapper video');if(v&&!v.paused&&v.currentTime>0){let box=v.closest('.video-js')||v;box.style.cssText+=';position:fixed!important;inset:0!important;width:100vw!important;height:100vh!important;padding:0!important;z-index:2147483646!important;background:black';return 'playing'}if(v&&visible(v)&&!visible(close)&&v.readyState>=1&&!window.reelPlay){window.reelPlay=true;v.play().catch(()=>{});return 'play'}return 'wait'})()",value->{if(web!=view||!automatic)return;if(!"\"wait\"".equals(value))Log.i("Reel","Player "+value);if("\"playing\"".equals(value))automatic=false;else if(count<70)view.postDelayed(this,600);else{automatic=false;toast("Playback has not started. Use OK or Back.");}});}},600);}
/**
 * Takes the title from the query and keeps the chart artwork only while the query still equals the
 * chosen title, ignoring case. The new WebView is added last, so it covers the home list.
 * Main-frame navigation is limited to https pages on the two site domains and their subdomains,
 * while subframes may load any https address. A fullscreen view from the page goes over
 * everything, with the pointer brought to the front. A second fullscreen request while one is
 * showing is refused at once.
 */
void open(String url){currentTitle=query.getText().toString().trim();currentArt=chosen.equalsIgnoreCase(currentTitle)?cover:"";selected=-1;previousFocus=getCurrentFocus();home.setVisibility(View.GONE);web=new WebView(this);root.addView(web);web.setBackgroundColor(dark);WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setSupportMultipleWindows(true);s.setUseWideViewPort(true);s.setLoadWithOverviewMode(true);web.setWebViewClient(new WebViewClient(){public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()&&v==web){toast("Page failed to load. Press Back to choose another source.");Log.w("Reel","Page error "+e.getErrorCode());}}public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){Uri u=r.getUrl();String h=u.getHost();if(!"https".equals(u.getScheme())||h==null)return true;if(!r.isForMainFrame())return false;return !(h.equals("cinejoy.pk")||h.endsWith(".cinejoy.pk")||h.equals("lookmovie2.to")||h.endsWith(".lookmovie2.to"));}});web.setWebChromeClient(new WebChromeClient(){public void onShowCustomView(View v,CustomViewCallback cb){if(full!=null||web==null){cb.onCustomViewHidden();return;}full=v;exit=cb;root.addView(v);cursor.bringToFront();point();}public void onHideCustomView(){hide();}});
// The pointer starts at the root's centre. A null url plays a bundled test clip through the asset
// base address, and "trailer" plays a remote clip; both may autoplay. Movie and show play pages
// under look turn on assist, which makes up to 70 checks 600 ms apart. Cine episode pages instead
// get 27 checks, 1.5 s apart from 3 to 42 seconds, that dismiss a notice and start a paused video.
// track polls every 4 s, resumes the saved position and keeps the five newest entries. It drops an
// entry at 97% or later, for example second 2328 of 2400.
cursor=new View(this);GradientDrawable ring=box(0xbb00daa9,12);ring.setStroke(dp(2),white);cursor.setBackground(ring);root.addView(cursor,dp(15),dp(15));x=root.getWidth()/2;y=root.getHeight()/2;point();if(url==null||url.equals("trailer")){s.setMediaPlaybackRequiresUserGesture(false);web.loadDataWithBaseURL("file:///android_asset/","<body style='background:black;margin:0'><video style='width:100%;height:100%' autoplay controls src='"+(url==null?"check.mp4":"https://media.w3.org/2010/05/sintel/trailer.mp4")+"'></video></body>","text/html","UTF-8",null);}else{automatic=url.startsWith(look+"movies/view/")||url.startsWith(look+"shows/play/");if(automatic){s.setMediaPlaybackRequiresUserGesture(false);assist(web);}if(url.startsWith(cine+"watch/tv/")){s.setMediaPlaybackRequiresUserGesture(false);automatic=true;}web.loadUrl(url);track(web,url);if(url.startsWith(cine+"watch/tv/")){WebView v=web;for(int i=3000;i<=42000;i+=1500)v.postDelayed(()->{if(web!=v||!automatic)return;v.evaluateJavascript("(()=>{if(location.hostname!=='cinejoy.pk'||!location.pathname.startsWith('/watch/tv/'))return false;[...document.querySelectorAll('button')].find(b=>b.innerText.startsWith('Got it!'))?.click();let v=document.querySelector('video');if(!v)return false;if(!v.paused&&v.currentTime>0)return true;if(v.paused&&v.readyState>=1&&!v.ended)v.play().catch(()=>{});return false})()",value->{if(web==v&&"true".equals(value)){automatic=false;Log.i("Reel","Cinejoy playing");}});},i);}}toast("Arrows move • OK clicks • Hold OK for tools");}
/**
 * Clears full and exit before invoking the callback, so if the callback leads back into
 * onHideCustomView, the second call finds nothing to do.
 */
void hide(){if(full!=null){root.removeView(full);full=null;WebChromeClient.CustomViewCallback c=exit;exit=null;c.onCustomViewHidden();}}
/**
 * Centres the 15 dp ring on x and y by offsetting half its size, shows it, and restarts the
 * 2.6-second timer that hides it when idle.
 */
void point(){cursor.setX(x-dp(7));cursor.setY(y-dp(7));cursor.setVisibility(View.VISIBLE);root.removeCallbacks(fade);root.postDelayed(fade,2600);}
// Sends a touch down and up at the pointer position
void tap(){View target=full!=null?full:web;long now=SystemClock.uptimeMillis();for(int i=0;i<2;i++){MotionEvent e=MotionEvent.obtain(now,now,i,x,y,0);e.setSource(InputDevice.SOURCE_TOUCHSCREEN);target.dispatchTouchEvent(e);e.recycle();}}
/**
 * Runs the snippet against the widest video element on the page. If the snippet itself returns
 * false (as the subtitle toggle does with no tracks) or there is no video, the pointer hint is
 * shown. On success it logs the first video's time, paused flag and ready state; a ready state of
 * 0, as in [0,true,0], triggers the not-ready message.
 */
void video(String snippet){web.evaluateJavascript("(()=>{let v=[...document.querySelectorAll('video')].sort((a,b)=>b.clientWidth-a.clientWidth)[0];if(!v)return false;"+snippet+";return true})()",ok->{if(!"true".equals(ok))toast("Use the pointer on the site's player controls");else if(web!=null)web.evaluateJavascript("(()=>{let v=document.querySelector('video');return v?[v.currentTime,v.paused,v.readyState]:null})()",state->{Log.i("Reel","Video [seconds, paused, ready] "+state);if(state.endsWith(",0]"))toast("Video not ready. Press Menu to reload or return to search.");});});}
/**
 * Items 0–6 are always present and items 7–9 only while an episode is selected, so each switch
 * case matches a fixed position in the list. The subtitle item shows the first caption or subtitle
 * track when none is showing, and otherwise disables them all.
 */
void menu(){ArrayList<String>items=new ArrayList<>(Arrays.asList("Play or pause","Back 10 seconds","Forward 10 seconds","Toggle subtitles","Quality and player settings","Reload page","Return to search"));if(selected>=0)items.addAll(Arrays.asList("Seasons and episodes","Next episode","Previous episode"));new AlertDialog.Builder(this).setTitle(selected<0?"Reel   /   Playback":series.get(selected).name()).setItems(items.toArray(new String[0]),(d,c)->{switch(c){case 0:video("v.paused?v.play():v.pause()");break;case 1:video("v.currentTime-=10");break;case 2:video("v.currentTime+=10");break;case 3:video("let a=Array.from(v.textTracks).filter(t=>['captions','subtitles'].includes(t.kind));if(!a.length)return false;let on=a.some(t=>t.mode==='showing');a.forEach((t,i)=>t.mode=!on&&!i?'showing':'disabled')");break;case 4:point();toast("Move to the player’s gear or HD button and press OK");break;case 5:hide();web.reload();break;case 6:close();break;case 7:seasons();break;case 8:adjacent(1);break;case 9:adjacent(-1);break;}}).show();}
// While a page is open the D-pad moves a pointer; OK taps, holding OK opens the tools menu
public boolean dispatchKeyEvent(KeyEvent e){if(web==null)return super.dispatchKeyEvent(e);int c=e.getKeyCode(),repeat=e.getRepeatCount();boolean down=e.getAction()==KeyEvent.ACTION_DOWN;if(down&&c!=KeyEvent.KEYCODE_DPAD_UP&&c!=KeyEvent.KEYCODE_VOLUME_UP&&c!=KeyEvent.KEYCODE_VOLUME_DOWN)automatic=false;if(selected>=0&&(c==KeyEvent.KEYCODE_MEDIA_NEXT||c==KeyEvent.KEYCODE_MEDIA_PREVIOUS||c==KeyEvent.KEYCODE_CHANNEL_UP||c==KeyEvent.KEYCODE_CHANNEL_DOWN||c==KeyEvent.KEYCODE_DPAD_UP)){if(down&&repeat==0)if(c==KeyEvent.KEYCODE_DPAD_UP)seasons();else adjacent(c==KeyEvent.KEYCODE_MEDIA_NEXT||c==KeyEvent.KEYCODE_CHANNEL_UP?1:-1);return true;}if(c>=KeyEvent.KEYCODE_DPAD_UP&&c<=KeyEvent.KEYCODE_DPAD_RIGHT){if(down){int distance=repeat==0?7:repeat<6?13:24,pixels=dp(distance),w=root.getWidth(),h=root.getHeight();x=Math.max(2,Math.min(w-2,x+(c==KeyEvent.KEYCODE_DPAD_LEFT?-pixels:c==KeyEvent.KEYCODE_DPAD_RIGHT?pixels:0)));y=Math.max(2,Math.min(h-2,y+(c==KeyEvent.KEYCODE_DPAD_UP?-pixels:c==KeyEvent.KEYCODE_DPAD_DOWN?pixels:0)));if(full==null&&((c==KeyEvent.KEYCODE_DPAD_UP&&y==2)||(c==KeyEvent.KEYCODE_DPAD_DOWN&&y==h-2)))web.scrollBy(0,c==KeyEvent.KEYCODE_DPAD_UP?-dp(56):dp(56));point();}return true;}if(c==KeyEvent.KEYCODE_DPAD_CENTER||c==KeyEvent.KEYCODE_ENTER){if(down&&repeat==0){held=false;root.postDelayed(hold,600);}if(!down){root.removeCallbacks(hold);if(!held&&!e.isCanceled())tap();}return true;}if(c==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||c==KeyEvent.KEYCODE_MEDIA_REWIND||c==KeyEvent.KEYCODE_MEDIA_PLAY||c==KeyEvent.KEYCODE_MEDIA_PAUSE){if(down&&repeat==0)video(c==KeyEvent.KEYCODE_MEDIA_REWIND?"v.currentTime=Math.max(0,v.currentTime-10)":c==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD?"v.currentTime+=10":c==KeyEvent.KEYCODE_MEDIA_PLAY?"v.play()":"v.pause()");return true;}if(c==KeyEvent.KEYCODE_MENU||c==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){if(down&&repeat==0)if(c==KeyEvent.KEYCODE_MENU)menu();else video("v.paused?v.play():v.pause()");return true;}return super.dispatchKeyEvent(e);}
/**
 * Hides any fullscreen view before removing the cursor and the WebView, then destroys the WebView
 * and shows the list again. Focus returns to the view saved by open, or to the query when that
 * fails. When the player was opened from the charts, the page is rebuilt so Continue watching
 * shows the new progress; the finishing checks skip this during shutdown.
 */
void close(){root.removeCallbacks(hold);root.removeCallbacks(fade);hide();root.removeView(cursor);cursor=null;root.removeView(web);web.destroy();web=null;home.setVisibility(View.VISIBLE);if(previousFocus==null||!previousFocus.requestFocus())query.requestFocus();previousFocus=null;if(browsing&&!isFinishing()&&!isDestroyed())netflix();}
/**
 * Back unwinds one level at a time: leave fullscreen; close the player and reopen the episode
 * dialog for the season just played; leave search results for the charts; scroll the charts to the
 * top and focus Home; and only then finish.
 */
public void onBackPressed(){if(full!=null)hide();else if(web!=null){int current=selected;close();if(current>=0)episodes(series.get(current).season);}else if(!browsing)netflix();else if(home.getScrollY()>0){home.scrollTo(0,0);((LinearLayout)list.getChildAt(0)).getChildAt(3).requestFocus();}else finish();}
/**
 * Sends the active time since the last mark, then clears foreground so the heartbeat stops
 * rescheduling and track stops counting watched seconds; the player WebView is paused as well.
 */
protected void onPause(){reportTime();foreground=false;root.removeCallbacks(heartbeat);if(web!=null)web.onPause();super.onPause();}
/**
 * Resets the active-time mark so time spent paused is never reported, sends a visit event and
 * schedules the first heartbeat 30 seconds later.
 */
protected void onResume(){super.onResume();foreground=true;since=SystemClock.elapsedRealtime();report("visit","",0);root.postDelayed(heartbeat,30_000);if(web!=null)web.onResume();}
/**
 * Shuts the report queue first so report stops accepting events. epoch is bumped so callbacks
 * already posted drop their results, and pending downloads are interrupted before any player is
 * closed.
 */
protected void onDestroy(){reports.shutdown();releaseShow();stopCatalog();epoch++;pictures.shutdownNow();pool.shutdownNow();if(web!=null)close();super.onDestroy();}
/**
 * Holds one episode. name() builds the dialog label; for example, season 2, number 5 and title
 * Pilot give "S2  E5     Pilot".
 */
static class Episode{int season,number;String title,url;Episode(int s,int n,String t,String u){season=s;number=n;title=t;url=u;}String name(){return"S"+season+"  E"+number+"     "+title;}}}
