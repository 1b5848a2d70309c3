package personal.reel.tv.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of Main from the start, driven by the remote of stubs/Remote against the sites of stubs/Sites. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
  Main main;

  @Before
  public void start() throws Exception {
    Remote.runOn = 0;
    Sites.events.clear();
    main = Remote.start().get();
  }

  void press(String... inputs) {
    for (String input : inputs) Remote.input(main, input);
  }

  String screen() {
    return Remote.screen(main);
  }

  void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Focuses the view of the focused window that shows text, as D-pad moves would. */
  View focus(String text) {
    ArrayList<View> found = new ArrayList<>();
    Remote.window(main).getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    assertTrue(text, found.get(0).requestFocus());
    return found.get(0);
  }

  /** Hands Main's callback what the page would answer to the last script run in view. */
  void page(WebView view, String answer) {
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    Remote.settle(main, 0);
  }

  void search(String text) {
    main.query.setText("");
    main.query.requestFocus();
    press("type " + text, "go");
  }

  void has(String... parts) {
    String shown = screen();
    for (String part : parts) assertTrue(part + " not in\n" + shown, shown.contains(part));
  }

  String events() {
    Remote.settle(main, 0);
    return String.join("\n", Sites.events);
  }

  @Test
  public void startShowsTheBarWithHomeFocusedAndTheSriLankaCharts() {
    assertTrue(screen().startsWith("R E E L  [Search movies or shows]  Search  *Home  Sri Lanka  USA  Privacy"));
    has("NETFLIX    /    SRI LANKA\nMonsoon Harbour: Season 2\nA harbour pilot's family keeps the port running while a storm season closes in.\n  ▶   Find sources",
        "Trending now    ·    Sri Lanka\n[ 1   Monsoon Harbour: Season 2]  [ 2   The Lantern Keeper]  [ 3   Kandy Nights: Limited Series]",
        "Top 10 movies    ·    Week   12/7/26 - 12/13/26\n[ 1   The Lantern Keeper]  [ 2   Salt & Stone]",
        "Top 10 shows    ·    Week   12/7/26 - 12/13/26\n[ 1   Monsoon Harbour: Season 2]  [ 2   Kandy Nights: Limited Series]");
  }

  @Test
  public void usaShowsTheWeeklyAndDailyCharts() {
    press("right", "right", "ok");
    has("*USA", "NETFLIX    /    UNITED STATES\nSalt & Stone\n#1    •    Top 10 movies",
        "Top 10 movies    ·    Week   12/7/26 - 12/13/26\n[ 1   Salt & Stone]  [ 2   The Lantern Keeper]",
        "Top 10 shows    ·    Week   12/7/26 - 12/13/26\n[ 1   Kandy Nights: Limited Series]  [ 2   Monsoon Harbour: Season 2]",
        "Daily movies    ·    December 15, 2026   ·   What's on Netflix\n[ 1   The Lantern Keeper]  [ 2   Salt & Stone]",
        "Daily shows    ·    December 15, 2026   ·   What's on Netflix\n[ 1   Monsoon Harbour: Season 2]  [ 2   Kandy Nights: Limited Series]");
  }

  @Test
  public void homeAndReloadRebuildTheLastRegionAndAFailedShelfOffersReload() throws Exception {
    press("right", "right", "ok");
    Sites.data.getJSONObject("charts").remove("most-popular");
    focus("Home");
    press("ok");
    has("NETFLIX    /    UNITED STATES", "Daily movies    ·    Unavailable\nReload lists", "Daily shows    ·    Unavailable\nReload lists");
    Sites.start();
    focus("Reload lists");
    press("ok");
    has("Daily movies    ·    December 15, 2026");
    Sites.data.getJSONObject("charts").getJSONObject("lk").put("region", "Elsewhere");
    focus("Sri Lanka");
    press("ok");
    has("Browse the charts below", "Trending now    ·    Unavailable\nReload lists", "Top 10 movies    ·    Week");
  }

  @Test
  public void pickingAChartTitleSearchesItWithoutTheSeasonLabel() {
    press("down", "ok");
    has("R E E L  Monsoon Harbour  Search", "LOOKMOVIE   /   SHOWS\n[Monsoon Harbour  ·  2024]");
    assertEquals("https://occ-0-1.nflxso.net/art/monsoon-harbour.jpg", main.cover);
    String[][] titles = {{"Kandy Nights: Limited Series", "Kandy Nights"}, {"Salt: Part 2", "Salt"}, {"Orbit: Miniseries", "Orbit"}, {"Tide: season 3: Finale", "Tide"}, {"Dune: Part Two", "Dune: Part Two"}};
    for (String[] title : titles) {
      main.choose(title[0], "");
      assertEquals(title[1], main.query.getText().toString());
    }
  }

  @Test
  public void searchShowsEachSourceAndTheFiltersNarrowIt() {
    search("HARBOUR");
    has("FILTER RESULTS\n*All  Cinejoy  LookMovie · movies  LookMovie · shows", "CINEJOY   ·   Searching…",
        "LOOKMOVIE   /   MOVIES\n[Harbour Lights  ·  2019]", "LOOKMOVIE   /   SHOWS\n[Monsoon Harbour  ·  2024]");
    press("right", "right", "right", "ok");
    has("*LookMovie · shows", "LOOKMOVIE   /   SHOWS\n[Monsoon Harbour  ·  2024]");
    assertFalse(screen().contains("MOVIES"));
    search("nothing like it");
    has("LOOKMOVIE   /   MOVIES    ·    No matches", "LOOKMOVIE   /   SHOWS    ·    No matches");
    later(1000);
    for (int poll = 0; poll < 32; poll++) {
      page(main.catalog, "[]");
      later(900);
    }
    has("CINEJOY   ·   No results received. Select Cinejoy to retry.");
  }

  @Test
  public void searchKeepsTwentySafeResultsAndOffersRetryWhenASiteFails() throws Exception {
    JSONArray movies = Sites.data.getJSONArray("movies");
    movies.put(new JSONObject().put("slug", "bad/slug").put("title", "Many 0").put("year", 2000).put("poster", "/images/p/w200/many.jpg"));
    for (int i = 1; i <= 25; i++) movies.put(new JSONObject().put("slug", "many-" + i).put("title", "Many " + i).put("year", 2000).put("poster", "/images/p/w200/many.jpg"));
    Sites.data.remove("shows");
    search("many");
    String shown = screen();
    assertFalse(shown.contains("[Many 0 "));
    assertTrue(shown.contains("[Many 19  ·  2000]"));
    assertFalse(shown.contains("Many 20"));
    has("LOOKMOVIE   /   SHOWS    ·    Select this source to retry");
  }

  @Test
  public void anEmptySearchOffersTheTrailerAndTestPlayback() {
    press("left", "ok");
    has("ENTER A TITLE TO SEARCH", "Sintel  ·  Stream trailer from W3C", "Test playback  ·  30 seconds", "*[Search movies or shows]");
    focus("Cinejoy");
    press("ok");
    has("toast: Enter a title first");
  }

  @Test
  public void testPlaybackPlaysTheBundledClipAndTheTrailerButtonTheTrailer() throws Exception {
    press("left", "ok");
    focus("Test playback");
    press("ok");
    assertEquals("file:///android_asset/", shadowOf(main.web).getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(shadowOf(main.web).getLastLoadDataWithBaseURL().data.contains("src='check.mp4'"));
    assertTrue(main.getAssets().open("check.mp4").read() >= 0);
    press("back");
    has("*Test playback  ·  30 seconds");
    press("up", "ok");
    assertTrue(shadowOf(main.web).getLastLoadDataWithBaseURL().data.contains("src='https://media.w3.org/2010/05/sintel/trailer.mp4'"));
  }

  @Test
  public void aMovieCardOpensThePlayerAndClicksThroughUntilPlaying() {
    search("lantern");
    focus("The Lantern Keeper  ·  2026");
    press("ok");
    has("player: https://www.lookmovie2.to/movies/view/the-lantern-keeper-2026   pointer 480,246", "toast: Arrows move • OK clicks • Hold OK for tools");
    assertEquals(View.VISIBLE, main.cursor.getVisibility());
    assertEquals("The Lantern Keeper", main.currentTitle);
    later(600);
    assertTrue(shadowOf(main.web).getLastEvaluatedJavascript().contains("round-button"));
    page(main.web, "\"open\"");
    later(600);
    page(main.web, "\"playing\"");
    assertFalse(main.automatic);
  }

  @Test
  public void aLookMovieShowListsSeasonsThenEpisodesThenPlaysOne() {
    search("monsoon");
    focus("Monsoon Harbour  ·  2024");
    press("ok");
    has("--- dialog ---\nMonsoon Harbour  \n*\n  > Season 1\n    Season 2");
    press("down", "ok");
    has("Monsoon Harbour   /   Season 2  \n*\n  > S2  E1     Breakwater\n    S2  E2     Landfall");
    press("ok");
    has("player: https://www.lookmovie2.to/shows/play/monsoon-harbour-2024#S2-E1-5201", "toast: S2  E1     Breakwater   •   ↑ Seasons   •   Back for episodes");
    press("back", "back", "back");
    search("kandy");
    focus("Kandy Nights  ·  2026");
    press("ok");
    has("player: https://www.lookmovie2.to/shows/view/kandy-nights-2026", "toast: Episode list unavailable. Opening show.");
  }

  @Test
  public void aCinejoySeriesLoadsSeasonsOnDemandAutoplaysAndGivesUpAfterThePolls() {
    search("river");
    later(1000);
    page(main.catalog, "[[\"/series/river-song\",\"River Song\",\"\"],[\"/movie/quiet-orbit\",\"\",\"\"],[\"/movie/../x\",\"Bad\",\"\"]]");
    has("CINEJOY\n[River Song  ·  Series]  [quiet orbit  ·  Movie]");
    focus("River Song  ·  Series");
    press("ok");
    assertEquals("https://cinejoy.pk/series/river-song", shadowOf(main.cinePage).getLastLoadedUrl());
    has("River Song  \nLoading seasons…");
    later(200);
    page(main.cinePage, "[2]");
    has("  > Season 1\n    Season 2");
    press("down", "ok");
    later(200);
    page(main.cinePage, "[2,[\"/watch/tv/7/2/2\",\"E2 Return\"],[\"/watch/tv/7/2/1\",\"E1 Arrival\"]]");
    has("River Song   /   Season 2  \n*\n  > S2  E1     Arrival\n    S2  E2     Return");
    press("down", "ok");
    has("player: https://cinejoy.pk/watch/tv/7/2/2");
    later(3000);
    assertTrue(shadowOf(main.web).getLastEvaluatedJavascript().contains("Got it!"));
    page(main.web, "true");
    assertFalse(main.automatic);
    press("next");
    has("toast: No further episodes");
    press("previous", "previous");
    has("player: https://cinejoy.pk/watch/tv/7/2/1", "River Song  \nLoading season 1…");
    later(200);
    for (int poll = 0; poll < 12; poll++) {
      page(main.cinePage, "null");
      later(900);
    }
    has("toast: Could not load this season. Try the other source.", "Season 1\n", "Season 2\n");
  }

  @Test
  public void theRemoteMovesThePointerTapsAndOpensTheTools() {
    press("left", "ok");
    focus("Test playback");
    press("ok", "right");
    assertEquals(487, main.x);
    main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 5));
    assertEquals(474, main.x);
    main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 6));
    assertEquals(450, main.x);
    for (int i = 0; i < 11; i++) main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 6));
    assertEquals(2, main.y);
    assertEquals(-56, main.web.getScrollY());
    ArrayList<String> touches = new ArrayList<>();
    main.web.setOnTouchListener((v, e) -> touches.add(e.getActionMasked() + "@" + (int) e.getX() + "," + (int) e.getY()));
    press("ok");
    assertEquals("[" + MotionEvent.ACTION_DOWN + "@450,2, " + MotionEvent.ACTION_UP + "@450,2]", touches.toString());
    press("hold");
    has("Reel   /   Playback  \n*\n  > Play or pause", "    Return to search\n");
    assertEquals(2, touches.size());
    press("ok");
    assertTrue(shadowOf(main.web).getLastEvaluatedJavascript().contains("v.paused?v.play():v.pause()"));
    page(main.web, "false");
    has("toast: Use the pointer on the site's player controls");
    press("rewind");
    assertTrue(shadowOf(main.web).getLastEvaluatedJavascript().contains("v.currentTime=Math.max(0,v.currentTime-10)"));
    page(main.web, "true");
    page(main.web, "[0,true,0]");
    has("toast: Video not ready. Press Menu to reload or return to search.");
    press("menu", "down", "down", "down", "down", "down", "down", "ok");
    assertNull(main.web);
    has("ENTER A TITLE TO SEARCH");
  }

  @Test
  public void anEpisodeAddsSeasonsNextAndPreviousToTheToolsAndKeys() {
    search("monsoon");
    focus("Monsoon Harbour  ·  2024");
    press("ok", "ok", "down", "ok");
    has("player: https://www.lookmovie2.to/shows/play/monsoon-harbour-2024#S1-E2-5102");
    press("next");
    has("player: https://www.lookmovie2.to/shows/play/monsoon-harbour-2024#S2-E1-5201");
    press("channeldown");
    has("player: https://www.lookmovie2.to/shows/play/monsoon-harbour-2024#S1-E2-5102");
    press("menu");
    has("S1  E2     The Pilot's Daughter  \n*\n  > Play or pause", "    Seasons and episodes\n    Next episode\n    Previous episode");
    for (int i = 0; i < 8; i++) press("down");
    press("ok");
    has("player: https://www.lookmovie2.to/shows/play/monsoon-harbour-2024#S2-E1-5201");
    press("channelup", "channelup");
    has("player: https://www.lookmovie2.to/shows/play/monsoon-harbour-2024#S2-E2-5202", "toast: No further episodes");
    press("up");
    has("--- dialog ---\nMonsoon Harbour  \n*\n    Season 1\n  > Season 2");
  }

  @Test
  public void backUnwindsOneLevelAtATimeThenEnds() {
    search("monsoon");
    focus("Monsoon Harbour  ·  2024");
    press("ok", "ok", "ok");
    shadowOf(main.web).getWebChromeClient().onShowCustomView(new View(main), () -> {});
    assertNotNull(main.full);
    press("back");
    assertNull(main.full);
    assertNotNull(main.web);
    press("back");
    assertNull(main.web);
    has("Monsoon Harbour   /   Season 1  ");
    press("back", "back");
    has("LOOKMOVIE   /   SHOWS\n");
    press("back");
    has("NETFLIX    /    SRI LANKA");
    main.home.scrollTo(0, 100);
    press("back");
    assertEquals(0, main.home.getScrollY());
    has("*Home");
    assertFalse(main.isFinishing());
    press("back");
    assertTrue(main.isFinishing());
  }

  @Test
  public void continueWatchingSavesProgressResumesAndRemoves() {
    search("lantern");
    focus("The Lantern Keeper  ·  2026");
    press("ok");
    later(1800);
    page(main.web, "[300,3000]");
    press("back");
    focus("Home");
    press("ok");
    has("Continue watching\n[▶  The Lantern Keeper]");
    View card = focus("▶  The Lantern Keeper");
    assertEquals(21, ((android.widget.FrameLayout) card).getChildAt(4).getLayoutParams().width);
    press("ok");
    has("player: https://www.lookmovie2.to/movies/view/the-lantern-keeper-2026");
    later(1800);
    assertTrue(shadowOf(main.web).getLastEvaluatedJavascript().contains("300>4"));
    press("back");
    focus("▶  The Lantern Keeper");
    press("hold");
    has("toast: Removed from Continue watching");
    assertFalse(screen().contains("Continue watching"));
  }

  @Test
  public void continueWatchingKeepsTheFiveNewestAndDropsAFinishedTitle() throws Exception {
    JSONArray old = new JSONArray();
    for (int i = 1; i <= 5; i++) old.put(new JSONObject().put("title", "Old " + i).put("url", "https://cinejoy.pk/movie/old-" + i).put("seconds", 60).put("progress", 5));
    main.getPreferences(android.content.Context.MODE_PRIVATE).edit().putString("recent", old.toString()).apply();
    search("lantern");
    focus("The Lantern Keeper  ·  2026");
    press("ok");
    later(1800);
    page(main.web, "[100,1000]");
    JSONArray saved = main.history();
    assertEquals(5, saved.length());
    assertEquals("The Lantern Keeper", saved.getJSONObject(0).getString("title"));
    assertEquals(10, saved.getJSONObject(0).getInt("progress"));
    assertEquals("Old 4", saved.getJSONObject(4).getString("title"));
    later(4000);
    page(main.web, "[970,1000]");
    assertEquals("Old 1", main.history().getJSONObject(0).getString("title"));
    assertEquals(4, main.history().length());
  }

  @Test
  public void analyticsSendsVisitsActiveTimeAndWatchingOnlyWhileAllowed() {
    press("right", "right", "right", "ok");
    has("Optional analytics · Off");
    press("ok");
    String id = main.getPreferences(android.content.Context.MODE_PRIVATE).getString("anon", "");
    assertEquals(36, id.length());
    assertTrue(events().contains("{\"device\":\"" + id + "\",\"kind\":\"visit\",\"client\":\"tv\",\"title\":\"\",\"seconds\":0}"));
    later(30_000);
    assertTrue(events().matches("(?s).*\"kind\":\"active\",[^}]*\"seconds\":([1-9]|[1-5][0-9]|60)}.*"));
    search("lantern");
    focus("The Lantern Keeper  ·  2026");
    press("ok");
    for (int second = 100; second <= 108; second += 4) {
      later(4000);
      page(main.web, "[" + second + ",3000]");
    }
    assertTrue(events().contains("\"kind\":\"watch\",\"client\":\"tv\",\"title\":\"The Lantern Keeper\",\"seconds\":8}"));
    press("back");
    focus("Privacy");
    press("ok", "right", "ok");
    assertEquals("", main.getPreferences(android.content.Context.MODE_PRIVATE).getString("anon", ""));
    Sites.events.clear();
    later(30_000);
    assertEquals("", events());
  }

  @Test
  public void activeTimeReportsOnlySpansOfOneToSixtySeconds() {
    main.getPreferences(android.content.Context.MODE_PRIVATE).edit().putString("anon", "device").apply();
    main.since = android.os.SystemClock.elapsedRealtime() - 95_000;
    main.reportTime();
    main.since = android.os.SystemClock.elapsedRealtime() - 400;
    main.reportTime();
    assertEquals("", events());
    main.since = android.os.SystemClock.elapsedRealtime() - 60_000;
    main.reportTime();
    assertTrue(events().contains("\"seconds\":60"));
  }
}
