package com.baidu.input.theme;

import static com.baidu.input_baidutv.ImeHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.baidu.ThemeRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeCropImageActivity;
import com.baidu.input_baidutv.ImeHarness;
import com.baidu.input_baidutv.ImeService;
import com.baidu.input_baidutv.ImeThemeActivity;
import com.baidu.input_baidutv.ImeUpdateActivity;
import com.baidu.input_baidutv.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import standin.StandInServer;
import standin.ThemeEndpoints;

/** The jobs of the theme screen, each started as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeJobsTest {
    Application app;
    ImeThemeActivity activity;
    org.robolectric.android.controller.ActivityController<ImeThemeActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ThemeTestData.prepare(app);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    AbsThemeView open(int index) throws Exception {
        Intent in = new Intent(app, ImeThemeActivity.class).putExtra("key", 48424).putExtra("index", index);
        controller = Robolectric.buildActivity(ImeThemeActivity.class, in).setup();
        activity = controller.get();
        final AbsThemeView[] v = new AbsThemeView[1];
        await(() -> (v[0] = find(activity.getWindow().getDecorView())) != null);
        return v[0];
    }

    /** Turned to landscape, the theme screen stays and lays its view out anew (its own onConfigurationChanged). */
    @Test
    public void themeScreenStaysThroughRotation() throws Exception {
        open(0);
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertTrue(controller.get() == activity && !activity.isFinishing());
        assertFalse(AppState.isPortrait);
    }

    static AbsThemeView find(View v) {
        if (v instanceof AbsThemeView) return (AbsThemeView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsThemeView f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    static void click(int which) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (which < 0) d.getButton(which).performClick();
        else shadowOf(d).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickAndDeleteLocalSkin() throws Exception {
        Robolectric.buildService(ImeService.class).create();
        String pkg = ThemeTestData.write(ResourceCache.dirs[8] + ResourceCache.dirs[25] + "dl.bds",
                ThemeTestData.skin(app, "Blue", "blue01"));
        final SelectSkinView view = (SelectSkinView) open(1);
        assertEquals(2, view.adapter.getCount());
        View item = new View(activity);
        item.setId(1);
        view.onClick(item);
        click(0); // apply
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> view.installTarget == null);
        // the package was renamed by its token and unzipped for both orientations
        String installed = ResourceCache.dirs[8] + ResourceCache.dirs[25] + "blue01.bds";
        assertFalse(new File(pkg).exists());
        assertEquals(installed, prefs().getString("SKT1", null));
        assertEquals("Blue", prefs().getString("SKT1_name", null));
        assertEquals(installed, activity.currentSkinId);
        for (String d : new String[] {ResourceCache.dirs[9], ResourceCache.dirs[10]}) {
            assertTrue(new File(AppState.dataPath + d + "py.txt").exists());
            assertTrue(new File(AppState.dataPath + d + ResourceCache.dirs[24] + ResourceCache.dirs[22]).exists());
        }
        // the keyboard renderer was rebuilt from the installed files
        assertFalse(AppState.skinFallback);
        assertNotNull(ThemeRenderer.skinLoader);
        assertNotNull(ThemeRenderer.instances[0].keyItems);

        // delete the current skin: the default skin comes back
        view.onClick(item);
        click(2);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> view.installTarget == null);
        assertFalse(new File(installed).exists());
        assertEquals(1, view.adapter.getCount());
        assertEquals(app.getString(R.string.label_def), prefs().getString("SKT1", null));
        assertFalse(new File(AppState.dataPath + ResourceCache.dirs[9] + "py.txt").exists());
        assertTrue(AppState.skinFallback);
    }

    /** A skin packaged with an empty token: picked and applied under its own file name. */
    @Test
    public void skinWithEmptyTokenIsApplied() throws Exception {
        Robolectric.buildService(ImeService.class).create();
        String pkg = ThemeTestData.write(ResourceCache.dirs[8] + ResourceCache.dirs[25] + "mine.bds",
                ThemeTestData.skin(app, "Mine", ""));
        final SelectSkinView view = (SelectSkinView) open(1);
        View item = new View(activity);
        item.setId(1);
        view.onClick(item);
        click(0); // apply
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> view.installTarget == null);
        assertEquals(pkg, prefs().getString("SKT1", null));
        assertEquals("Mine", prefs().getString("SKT1_name", null));
    }

    /** A skin picked on its row of the skin grid: the keyboard opened next draws with it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skinPickedOnItsRowShowsOnKeyboard() throws Exception {
        ImeHarness h = new ImeHarness();
        h.start(InputType.TYPE_CLASS_TEXT);
        ThemeTestData.write(ResourceCache.dirs[8] + ResourceCache.dirs[25] + "r.bds",
                ThemeTestData.skin(app, "Red", "red01", 0xffcc0000));
        final SelectSkinView view = (SelectSkinView) open(1);
        // the grid shows below the title bar: its rows are laid out
        final GridView grid = (GridView) view.getChildAt(0);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return grid.getChildCount() == 2;
        });
        assertEquals("默认", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
        grid.getChildAt(1).performClick();
        click(0); // apply
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> view.installTarget == null);
        Bitmap b = reopenAndDraw(h);
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() - 2);
        assertTrue(Integer.toHexString(px), Color.red(px) > 150 && Color.green(px) < 100);
    }

    /** The skin grid by remote, two rows of skins: down through them to the store button, back up through them to the tabs. */
    @Test
    @Config(qualifiers = "land")
    public void skinGridLetsTheRemoteOut() throws Exception {
        Robolectric.buildService(ImeService.class).create();
        for (String t : new String[] {"a", "b", "c", "d", "e"}) {
            ThemeTestData.write(ResourceCache.dirs[8] + ResourceCache.dirs[25] + t + ".bds", ThemeTestData.skin(app, t, t + "01"));
        }
        GridView grid = (GridView) ((SelectSkinView) open(1)).getChildAt(0);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return grid.getChildCount() == 6;
        });
        View root = activity.getWindow().getDecorView();
        remote(root, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(activity.getString(R.string.skin_go_store), ((android.widget.TextView) root.findFocus()).getText());
        remote(root, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        int tab = root.findFocus().getId();                 // a tab of the title bar
        assertTrue(tab == R.id.theme_type1 || tab == R.id.theme_type2);
    }

    /** The remote's keys (down and up), as the window in front gets them from the host. */
    public static void remote(View root, int... codes) {
        if (!root.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        }
        for (int code : codes) {
            for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP; action++) {
                root.getViewRootImpl().dispatchInputEvent(new KeyEvent(action, code));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The theme store (the stand-in server holds one theme), its first page loaded. */
    StoreThemeView storeWithATheme() throws Exception {
        StandInServer s = StandInServer.start();
        s.pointProgram();
        s.put(ThemeEndpoints.THEMES, java.util.Arrays.asList(ThemeTestData.theme("Sea", "sea01")));
        Robolectric.buildService(ImeService.class).create();
        final StoreThemeView store = (StoreThemeView) open(4);
        await(() -> store.currentPage == 1);
        return store;
    }

    /** The theme store's 更多 tab with the remote: its list of types opens, and a type is picked there. */
    @Test
    @Config(qualifiers = "land")
    public void storeTypePickedWithRemote() throws Exception {
        StoreThemeView store = storeWithATheme();
        remote(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow types = shadowOf(app).getLatestPopupWindow();
        remote(types.getContentView().getRootView(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(types.isShowing());
        await(() -> store.currentType == 3); // 精选, the second of the list
    }

    @Test
    public void pickAndDeleteInstalledTheme() throws Exception {
        Robolectric.buildService(ImeService.class).create();
        ThemeTestData.write(ResourceCache.dirs[8] + ResourceCache.dirs[31] + "g.bdt",
                ThemeTestData.theme("Green", "green01"));
        final SelectThemeView view = (SelectThemeView) open(2);
        assertEquals(3, ThemeManager.getTotalCount());
        view.onClipClicked(2);
        await(() -> view.installTarget == null);
        // unzipped into the theme folder, type 2 saved, the thumbnail remembered
        String themes = AppState.dataPath + ResourceCache.dirs[31];
        assertTrue(new File(themes + ResourceCache.dirs[33]).exists());
        assertEquals(2, AppState.settings.getByte(33));
        assertEquals(ResourceCache.dirs[8] + ResourceCache.dirs[31] + "green01",
                prefs().getString("selectSavePath", null));
        // the keyboard background now comes from the theme's image; the preview was redrawn
        com.baidu.ThemeImage bg = new com.baidu.ThemeImage();
        bg.loadResources(2);
        assertEquals(50, bg.previewBitmap.getWidth());
        await(() -> view.shareButton.isEnabled());

        // deleting the current theme restores the built-in one
        view.onClipLongClicked(2);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> view.installTarget == null && view.shareButton.isEnabled());
        assertEquals(2, ThemeManager.getTotalCount());
        assertEquals(0, AppState.settings.getByte(33));
        assertFalse(new File(themes + ResourceCache.dirs[33]).exists());
    }

    /** The next field the keyboard opens on, and the keyboard's frame there. */
    static Bitmap reopenAndDraw(ImeHarness h) {
        h.finish();
        h.ime.onCreateInputMethodInterface().startInput(h.field.onCreateInputConnection(h.editorInfo), h.editorInfo);
        h.ime.showWindow(true);
        h.layout();
        Bitmap b = Bitmap.createBitmap(AppState.screenWidth, h.ime.softKeyboard.getHeight(), Bitmap.Config.ARGB_8888);
        h.ime.softKeyboard.draw(new Canvas(b));
        return b;
    }

    /** Two themes applied in turn while the keyboard is in use: the keyboard shows the last one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keyboardShowsTheLastAppliedTheme() throws Exception {
        ImeHarness h = new ImeHarness();
        h.start(InputType.TYPE_CLASS_TEXT);
        String dir = ResourceCache.dirs[8] + ResourceCache.dirs[31];
        ThemeTestData.write(dir + "g.bdt", ThemeTestData.theme("Green", "green01"));
        ThemeTestData.write(dir + "r.bdt", ThemeTestData.theme("Red", "red01", 0xffcc0000));
        final SelectThemeView view = (SelectThemeView) open(2);
        for (int i = 2; i < 4; i++) {
            view.onClipClicked(i);
            await(() -> view.installTarget == null);
            Bitmap b = reopenAndDraw(h);
            int px = b.getPixel(1, b.getHeight() - 2);
            assertEquals(ThemeManager.getSkin(i).name, "Green".equals(ThemeManager.getSkin(i).name),
                    Color.green(px) > Color.red(px));
        }
    }

    SelectThemeView selectView;
    Intent cropIntent;

    /** The custom theme's entry from the gallery: the crop screen, handed the picked photo. */
    ImeCropImageActivity cropPicked(Uri photo) throws Exception {
        Robolectric.buildService(ImeService.class).create();
        selectView = (SelectThemeView) open(2);
        selectView.onClipClicked(1);
        click(1); // from the gallery
        cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImeCropImageActivity crop = Robolectric.buildActivity(ImeCropImageActivity.class, cropIntent).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        return crop;
    }

    @Test
    public void customThemeFromCroppedPhoto() throws Exception {
        String photo = ThemeTestData.write(app.getCacheDir() + "/photo.png", ThemeTestData.png(400, 300, 0xffcc3300));
        final ImeCropImageActivity crop = cropPicked(Uri.fromFile(new File(photo)));
        final SelectThemeView view = selectView;
        // the 5:3 frame starts at four fifths of the photo's width
        assertEquals(new Rect(40, 54, 360, 246), ((com.baidu.input.theme.crop.CropImageView) crop.findViewById(R.id.image)).getCropRect());
        crop.findViewById(R.id.save).performClick();
        await(() -> crop.isFinishing());
        File saved = new File(AppState.dataPath + ResourceCache.dirs[29]);
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        assertEquals(5 * b.getHeight() / 3, b.getWidth(), 2);
        // the crop result reaches the theme screen, which applies the custom theme
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        await(() -> view.installTarget == null && AppState.settings.getByte(33) == 1);
        assertEquals(saved.getPath(), prefs().getString("selectSavePath", null));
        com.baidu.ThemeImage bg = new com.baidu.ThemeImage();
        bg.loadResources(1);
        assertEquals(b.getWidth(), bg.previewBitmap.getWidth());
    }

    /** The skin store against the stand-in, holding one skin, once its list has loaded. */
    StoreSkinView skinStore(StandInServer s) throws Exception {
        s.pointProgram();
        s.put(ThemeEndpoints.SKINS, java.util.Arrays.asList(ThemeTestData.skin(app, "Red", "red01")));
        Robolectric.buildService(ImeService.class).create();
        final StoreSkinView store = (StoreSkinView) open(3);
        await(() -> store.dataLoaded);
        return store;
    }

    /** The store's first item clicked: its detail page. */
    DetailView openDetail(StoreSkinView store, View item) {
        item.setId(R.id.store_Linear);
        item.setTag(0);
        store.onClick(item);
        return (DetailView) find(activity.getWindow().getDecorView());
    }

    @Test
    public void skinStoreDetailDownloadAndInstall() throws Exception {
        final StoreSkinView store = skinStore(StandInServer.start());
        View item = new View(activity);
        final DetailView detail = openDetail(store, item);
        SkinInfo red = store.getSkin();
        assertEquals("Red", red.name);
        // the detail page fetched its picture, then the package is downloaded and applied
        await(() -> detail.galleryAdapter.getCount() == 1);
        assertTrue(new File(red.thumbnailPath + 1).exists());
        item.setId(R.id.store_download);
        detail.onClick(item);
        await(() -> detail.installTarget != null);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> detail.installTarget == null);
        assertEquals(ResourceCache.dirs[8] + ResourceCache.dirs[25] + "red01.bds", prefs().getString("SKT1", null));
        assertTrue(new File(AppState.dataPath + ResourceCache.dirs[10] + "py.txt").exists());
        assertFalse(AppState.skinFallback);
    }

    /** A photo handed by a provider that sends it in parts is read whole. */
    @Test
    public void cropOfAPhotoSentInParts() throws Exception {
        final byte[] png = ThemeTestData.png(400, 300, 0xffcc3300);
        Uri uri = Uri.parse("content://media.test/photo/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream(png, 0, 100), new java.io.ByteArrayInputStream(png, 100, png.length - 100)));
        ImeCropImageActivity crop = cropPicked(uri);
        assertEquals(new Rect(40, 54, 360, 246), ((com.baidu.input.theme.crop.CropImageView) crop.findViewById(R.id.image)).getCropRect());
    }

    /** A photo that can't be read: the crop screen closes with a toast, and the toast's worker ends. */
    @Test
    public void cropOfAnUnreadablePhotoShowsAToast() throws Exception {
        final ImeCropImageActivity crop = cropPicked(Uri.fromFile(new File(app.getCacheDir(), "gone.png")));
        await(() -> crop.isFinishing());
        await(() -> ImeThemeActivity.themeNames[24].equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        await(() -> {
            ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS); // the toast's time
            return Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().equals(com.baidu.ToastNotifyTask.class.getName())));
        });
    }

    /** The detail page's picture can't be fetched: the progress still closes and the gallery shows its slot. */
    @Test
    public void skinStoreDetailWithAFailedPicture() throws Exception {
        StandInServer s = StandInServer.start();
        StoreSkinView store = skinStore(s);
        s.put(ThemeEndpoints.SKINS, null); // the server no longer has the picture
        final DetailView detail = openDetail(store, new View(activity));
        await(() -> detail.galleryAdapter.getCount() == 1);
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void themeStoreDownloadAndInstall() throws Exception {
        StoreThemeView store = storeWithATheme();
        // the thumbnail came with its announced size; the package downloads and applies
        String pkg = ResourceCache.dirs[8] + ResourceCache.dirs[31] + "sea01" + ResourceCache.exts[11];
        await(() -> new File(SkinInfo.stripExtension(pkg)).length() > 0);
        View item = new View(activity);
        item.setId(R.id.store_download_btn);
        item.setTag(0);
        store.onClick(item);
        await(() -> store.installTarget != null);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> store.installTarget == null);
        assertTrue(new File(pkg).exists());
        assertEquals(2, AppState.settings.getByte(33));
        assertTrue(new File(AppState.dataPath + ResourceCache.dirs[31] + ResourceCache.dirs[16]).exists());
    }

    /** A theme of the store reached with the remote from the 更多 tab above it: OK opens its preview. */
    @Test
    @Config(qualifiers = "land")
    public void storeThemePickedWithRemote() throws Exception {
        StoreThemeView store = storeWithATheme();
        remote(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Sea", store.downloadTarget.name); // its preview is shown
    }

    @Test
    public void installPackagesFromFileAndLinkThenShare() throws Exception {
        StandInServer s = StandInServer.start();
        s.pointProgram();
        s.put(ThemeEndpoints.SKINS, java.util.Arrays.asList(ThemeTestData.skin(app, "Red", "red01")));
        s.put(ThemeEndpoints.THEMES, java.util.Arrays.asList(ThemeTestData.theme("Sea", "sea01")));
        Robolectric.buildService(ImeService.class).create();
        // a skin file opened with the program: copied into the skin folder, confirmed, applied
        String file = ThemeTestData.write(app.getCacheDir() + "/Download/red.bds", ThemeTestData.skin(app, "Red", "red01"));
        final ImeUpdateActivity up = Robolectric.buildActivity(ImeUpdateActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)))).setup().get();
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> up.isFinishing());
        String skin = ResourceCache.dirs[8] + ResourceCache.dirs[25] + "red01.bds";
        assertEquals(skin, prefs().getString("SKT1", null));
        assertTrue(new File(AppState.dataPath + ResourceCache.dirs[9] + "py.txt").exists());
        // a theme link: downloaded from the server and applied without asking
        Intent link = new Intent(app, ImeUpdateActivity.class).putExtra("type", (byte) 5).putExtra("name", "Sea")
                .putExtra("dlink", ResourceCache.uris[22].replace("share?", "theme/files/sea01.bdt")).putExtra("ask", false);
        final ImeUpdateActivity up2 = Robolectric.buildActivity(ImeUpdateActivity.class, link).setup().get();
        await(() -> up2.isFinishing());
        assertEquals(2, AppState.settings.getByte(33));
        assertTrue(new File(ResourceCache.dirs[8] + ResourceCache.dirs[31] + "sea01.bdt").exists());

        // share the installed skin: the server's text and picture go to the share picker
        SelectSkinView view = (SelectSkinView) open(1);
        view.shareSkin((byte) 4, false, skin);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.SEND", send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Red"));
        assertTrue(new File(com.baidu.ShareImageTask.sharePath).length() > 0);
        assertEquals("red01", s.lastRequest("/share").param("token"));
    }
    /** A theme package opened from a file manager: the system hands it to the update screen, which applies it. */
    @Test
    public void themeFileOpenedFromFileManagerIsApplied() throws Exception {
        Robolectric.buildService(ImeService.class).create();
        String file = ThemeTestData.write(android.os.Environment.getExternalStorageDirectory() + "/Download/sky.bdt", ThemeTestData.theme("Sky", "sky01"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
        android.content.pm.ResolveInfo to = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(ImeUpdateActivity.class.getName(), to.activityInfo.name);
        final ImeUpdateActivity up = Robolectric.buildActivity(ImeUpdateActivity.class,
                view.setClassName(app, to.activityInfo.name)).setup().get();
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> up.isFinishing());
        assertEquals(2, AppState.settings.getByte(33));
        assertTrue(new File(ResourceCache.dirs[8] + ResourceCache.dirs[31] + "sky01.bdt").exists());
    }

    /** Skin package rules: default.css required, gen.ini and the keyboard files for completeness. */
    @Test
    public void skinPackageRules() throws Exception {
        Robolectric.buildService(ImeService.class).create();
        AppState.settings = new com.baidu.input.pub.SettingsStore(false);
        String dir = ResourceCache.dirs[8] + ResourceCache.dirs[25];
        SkinInfo bad = new SkinInfo((byte) 4);
        bad.path = ThemeTestData.write(dir + "bad.bds", ThemeTestData.zip("port/py.txt", "[PAN]\n", "size", ThemeTestData.png(40, 24, 0)));
        assertEquals(0x20, new com.baidu.ThemeApplyTask(null, bad, app).applyByType() & 0x20);
        assertEquals(app.getString(R.string.label_def), prefs().getString("SKT1", null));
        assertFalse(new File(AppState.dataPath + ResourceCache.dirs[9] + "py.txt").exists());
        // without gen.ini the files are installed, flagged 8 (incomplete); with no style file the
        // renderer drops the choice and falls back to the built-in skin
        SkinInfo part = new SkinInfo((byte) 4);
        part.path = ThemeTestData.write(dir + "part.bds", ThemeTestData.zip("default.css", "", "port/py.txt", "[PAN]\n"));
        assertEquals(8, new com.baidu.ThemeApplyTask(null, part, app).applyByType());
        assertTrue(new File(AppState.dataPath + ResourceCache.dirs[9] + "py.txt").exists());
        assertEquals(null, prefs().getString("SKT1", null));
        assertTrue(AppState.skinFallback);
        // a placeholder holding only its download link lists as "not downloaded" (status 2)
        ThemeTestData.write(dir + "later.bds", "http://localhost/later.bds".getBytes());
        ThemeManager.init(app);
        for (int i = 1; i < ThemeManager.getCachedCount(); i++) {
            SkinInfo skin = ThemeManager.getCachedSkin(i);
            assertEquals(skin.path.endsWith("later.bds") ? 2 : 3, skin.status);
        }
    }
}
