/*
 * Shows a download/share popup for a recommended theme and carries out the share. A bundled image
 * is copied into app storage, exposed through a FileProvider URI and put on an ACTION_SEND intent
 * with the share text. That intent is then fanned out into one explicit intent per installed
 * handler, filtered, sorted by label and with preferred apps moved to the front, and wrapped in a
 * system chooser. With no image path, the share is text only.
 */
package com.lantavel.theme.d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.store.StoreHelper;
import net.vallara.common.utils.Logger;
import com.lantavel.theme.c.RecommendTheme;
import com.lantavel.theme.darkknight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ShareUtils {

    public static void showThemeMenu(final View view, final RecommendTheme theme, final Activity activity) {
        // The popup is anchored to the tapped view, and both callbacks below deselect that view
        // when the menu closes.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);

        // Items carry no ids; clicks are recognised by comparing the item title with these same
        // strings, so the menu and the click checks must use the same resources.
        popupMenu.getMenu().add(AppFramework.getContext().getString(R.string.theme_card_menu_download));
        popupMenu.getMenu().add(AppFramework.getContext().getString(R.string.theme_card_menu_share));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                CharSequence itemTitle = menuItem.getTitle();
                if (TextUtils.isEmpty(itemTitle)) {
                    return false;
                }

                if (AppFramework.getContext().getString(R.string.theme_card_menu_download).equals(itemTitle)) {
                    if (theme.packageName != null) {
                        // Opens the store page for the theme's package; a null package does
                        // nothing, but the click is still handled and the anchor is deselected.
                        StoreHelper.openStore(theme.packageName);

                    }
                } else if (AppFramework.getContext().getString(R.string.theme_card_menu_share).equals(itemTitle)) {
                    shareTheme(activity, theme);
                }

                view.setSelected(false);
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                /******When click outside of the menu popup, popupMenu unbind its listener on the menu anchor view. Then MENU CLICK callback would not execute, auto active state on anchor view would remain, which is unexpected. So we need manually reset state of it.***********/
                view.setSelected(false);
            }
        });

        popupMenu.show();
    }

    /**
     * The subject stays empty and the chooser title is fixed; the image path may be null, which
     * gives a text-only share.
     */
    public static void shareTheme(Activity activity, RecommendTheme theme) {
        String titleForShareDialog = "Choose Share";
        String themeDownloadLink = "";
        String textContent = AppFramework.getContext().getResources().getString(R.string.theme_share_text_content);
        shareToApps(activity, titleForShareDialog, themeDownloadLink, textContent, getShareImagePath());
    }

    /**
     * Returns the absolute path of the share image under the app's files directory, or null when
     * getShareDirectory reports no storage.
     */
    public static String getShareImagePath() {
        String filePath = getShareDirectory();
        String imagePath = null;

        if (filePath != null) {
            // The bundled image is copied once and reused; a missing or empty file is copied
            // again.
            File cacheFile = new File(getShareDirectory(), "share_app" + ".png");
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                // Creates the shareTheme directory on first use; without it, copyStream could not
                // open the target file.
                cacheFile.getParentFile().mkdirs();
                InputStream is = AppFramework.getContext().getResources().openRawResource(R.raw.share_app);
                copyStream(is, cacheFile);
            }
            imagePath = cacheFile.getAbsolutePath();
        }

        return imagePath;
    }

    /**
     * Both streams are closed; after an exception the partial target file is removed, so the share
     * carries text only and the next share copies again.
     */
    public static void copyStream(InputStream inputStream, File des) {
        try (InputStream is = inputStream; FileOutputStream fos = new FileOutputStream(des)) {
            byte[] buffer = new byte[1024];
            int c = 0;
            // Only the c bytes just read are written, because the last read usually fills only
            // part of the 1024-byte buffer; -1 marks the end of the stream.
            while ((c = is.read(buffer)) != -1) {
                fos.write(buffer, 0, c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            des.delete();
        }
    }

    /**
     * Returns filesDir/shareTheme, but only when external storage reports MEDIA_MOUNTED; otherwise
     * it shows a toast and returns null.
     */
    public static String getShareDirectory() {
        String shareDirectoryPath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            shareDirectoryPath = AppFramework.getContext().getFilesDir() + File.separator + "shareTheme";
        } else {
            Toast.makeText(AppFramework.getContext(), "SD card is not available!", Toast.LENGTH_SHORT).show();
        }

        return shareDirectoryPath;
    }

    public static void shareToApps(Context context, String titleForShareDialog, String themeDownloadLink,
                                   String textContent, String imagePath) {

        // Filter out the no-need apps
        String[] filterAppPkNames = new String[] { "bluetooth", "com.android.nfc", "calendar" };
        // Both lists are matched as substrings of package names, so "bluetooth" drops any package
        // containing it; the position in priorityApps sets the order of preferred apps in the
        // chooser.
        String[] priorityApps = new String[] { "com.facebook.katana", "com.whatsapp", "com.snapchat.android",
                "com.android.mms", "android.email" };

        Intent intent = new Intent(Intent.ACTION_SEND);
        // With no path the share is text only; a path whose file is missing adds no stream.
        if (TextUtils.isEmpty(imagePath)) {
            intent.setType("text/plain");
        } else {
            File imageFile = new File(imagePath);
            if (imageFile.exists() && imageFile.isFile()) {
                intent.setType("image/*");
                // getUriForFile throws IllegalArgumentException when the authority or the file's
                // directory isn't configured for a FileProvider.
                Uri fileUri = FileProvider.getUriForFile(AppFramework.getContext(),
                        "com.lantavel.theme.darkknight.provider",
                        imageFile);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, themeDownloadLink);
        intent.putExtra(Intent.EXTRA_TEXT, textContent);
        // NEW_TASK lets the intent start from a non-activity context; READ_URI_PERMISSION lets the
        // receiving app open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = createShareChooser(context, intent, filterAppPkNames, titleForShareDialog, priorityApps);
        context.startActivity(chooserIntent);

    }

    /**
     * Builds a chooser whose entries are explicit copies of intent, one per resolved activity left
     * after filtering; when nothing resolves or everything is filtered out, it wraps the original
     * intent unchanged.
     */
    private static Intent createShareChooser(Context context, Intent intent, String[] filterAppPkNames,
                                             String intentTitle, String[] priorityApps) {
        List<Intent> targetShareIntents = new ArrayList<Intent>();

        List<HashMap<String, String>> genericShareAppList = new ArrayList<HashMap<String, String>>();
        Intent[] priorityShareIntents = new Intent[priorityApps.length];
        Intent openInChooser = null;
        // Only the action and MIME type are copied for the query; the variable is reused below for
        // each cloned target.
        Intent shareIntent = new Intent(intent.getAction());

        shareIntent.setType(intent.getType());
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packName = resolveInfo.activityInfo.packageName;
                boolean nohandle = false;
                if (resolveInfo.activityInfo == null) {
                    continue;
                }
                // Filter out the no-need apps
                for (String str : filterAppPkNames) {
                    // Substring test: for example, "com.android.bluetooth" contains "bluetooth"
                    // and is skipped.
                    if (packName.contains(str)) {
                        nohandle = true;
                        break;
                    }
                }
                if (nohandle) {
                    continue;
                }

                HashMap<String, String> appInfoMap = new HashMap<String, String>();
                appInfoMap.put("packageName", resolveInfo.activityInfo.packageName);
                appInfoMap.put("className", resolveInfo.activityInfo.name);
                appInfoMap.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager())));
                genericShareAppList.add(appInfoMap);
                Logger.log("mz,share pkName:" + packName + ", label Name:" + resolveInfo.activityInfo.loadLabel(context.getPackageManager()));
            }

            if (!genericShareAppList.isEmpty()) {
                // Sort the apps by name
                Collections.sort(genericShareAppList, new Comparator() {
                    public int compare(Object first, Object second) {
                        return compareAppInfo((HashMap) first, (HashMap) second);
                    }

                    public int compareAppInfo(HashMap<String, String> firstApp, HashMap<String, String> secondApp) {
                        return firstApp.get("simpleName")
                                .compareTo(secondApp.get("simpleName"));
                    }
                });

                for (HashMap<String, String> appInfoMap : genericShareAppList) {
                    boolean isPriority = false;
                    int index = 0;
                    for (int i = 0; i < priorityApps.length; i++) {
                        // The first matching priority entry wins; because the test is contains,
                        // other packages that include the same text also count.
                        if (appInfoMap.get("packageName").contains(priorityApps[i])) {
                            index = i;
                            isPriority = true;
                            break;
                        }
                    }
                    // Each target gets a full clone of the caller's intent, keeping type, extras,
                    // flags and stream, and is then pinned to one activity.
                    shareIntent = (Intent) intent.clone();
                    shareIntent.setPackage(appInfoMap.get("packageName"));
                    shareIntent.setClassName(appInfoMap.get("packageName"), appInfoMap.get("className"));
                    if (isPriority) {
                        // Each priority slot holds one intent: a later match for the same entry,
                        // in label order, replaces the earlier one, which is then dropped.
                        priorityShareIntents[index] = shareIntent;
                    } else {
                        targetShareIntents.add(shareIntent);
                    }
                }

                // Put the priority apps in front of the rest
                for (int i = priorityShareIntents.length - 1; i >= 0; i--) {
                    // Walking backwards and inserting at index 0 leaves slot 0 first: with
                    // Facebook, WhatsApp and Mms present, the list starts Facebook, WhatsApp, Mms.
                    if (priorityShareIntents[i] != null)
                        targetShareIntents.add(0, priorityShareIntents[i]);
                }

                // The list holds at least one intent here, because every kept app filled either
                // the list or a slot. Its last entry becomes the chooser's main target, and the
                // rest are passed as EXTRA_INITIAL_INTENTS.
                Intent lastIntent = targetShareIntents.remove(targetShareIntents.size() - 1);
                openInChooser = Intent.createChooser(lastIntent, intentTitle);

                Parcelable[] parcelableTargetIntents = new Parcelable[targetShareIntents.size()];
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetShareIntents.toArray(parcelableTargetIntents));
                return openInChooser;
            }
        } else {
            // No activity handles this action and type, so the chooser wraps the original intent.
            openInChooser = Intent.createChooser(intent, intentTitle);
            return openInChooser;
        }

        // Reached when every resolved app was filtered out.
        openInChooser = Intent.createChooser(intent, intentTitle);
        return openInChooser;

    }
}
