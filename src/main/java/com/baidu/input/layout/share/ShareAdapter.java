/*
 * Builds the list of share destinations for an image and launches the one the user picks.
 * loadConfig must run first: it turns the first six entries of ResourceCache.shareInfos into a map
 * from package or activity name to a priority and a label. loadShareTargets then asks the
 * PackageManager for activities that accept an image/jpeg ACTION_SEND. It keeps only those named
 * in that map, sorts them by priority and appends a last entry that opens the system chooser. The
 * same adapter renders the rows and, as the ListView's click listener, sends the shared Intent to
 * the chosen activity.
 */
package com.baidu.input.layout.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private PackageManager packageManager;
    private Context mContext;

    private List resolveInfos;
    /**
     * Targets in ascending priority order, with the chooser entry last; stays null until
     * loadShareTargets runs, so getCount depends on that call.
     */
    private List shareItems;
    /**
     * Maps a package name or activity class name to "priority label"; filled by loadConfig and
     * read without a null check by loadShareTargets.
     */
    private HashMap shareConfig;
    private ListView listView;
    /**
     * Sent on click; onItemClick changes its extras and component before starting it.
     */
    private Intent shareIntent;

    public ShareAdapter(Context context, Intent shareIntent, ListView lst) {
        this.mContext = context;
        this.shareIntent = shareIntent;
        listView = lst;
    }

    /**
     * Returns the first index holding a strictly higher priority, so a new target lands after
     * existing ones of equal priority. Example: priorities [0, 2, 2, 5] and pr 2 give index 3.
     */
    private int findInsertIndex(byte pr) {
        int count = shareItems.size();
        for (int i = 0; i < count; ++i) {
            if (((ShareTarget) shareItems.get(i)).getPriority() > pr) {
                return i;
            }
        }
        return count;
    }

    /**
     * Returns false when no installed activity matches the config, and then the chooser entry is
     * not added either.
     */
    public boolean loadShareTargets() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND, null);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.setType("image/jpeg");

        packageManager = mContext.getPackageManager();
        resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if (shareItems == null) {
            shareItems = new ArrayList();
        }
        ResolveInfo resolveInfo = null;
        String packageName = null;
        String className = null;
        int dex = 0;
        ShareTarget target = null;
        for (Iterator iter = resolveInfos.iterator(); iter.hasNext();)

        {
            resolveInfo = (ResolveInfo) iter.next();
            packageName = resolveInfo.activityInfo.packageName;
            className = resolveInfo.activityInfo.name;
            // A key may be the package name or the activity class name; the package name wins when
            // both are present.
            if (shareConfig.containsKey(resolveInfo.activityInfo.packageName)
                    || shareConfig.containsKey(resolveInfo.activityInfo.name)) {
                String value = (String) shareConfig.get(packageName);
                if (value == null) {
                    value = (String) shareConfig.get(className);
                }
                // Values come from loadConfig as "index label", so strs[0] is a priority from 0 to
                // 5 and strs[1] the label.
                String[] strs = value.split(" ");

                byte prior = Integer.valueOf(strs[0]).byteValue();
                String desc = strs[1];

                dex = findInsertIndex(prior);

                target = new ShareTarget(packageName, className, desc,
                        resolveInfo.loadIcon(packageManager), prior);
                // On an empty list findInsertIndex returns 0, so both branches insert at the same
                // place.
                if (shareItems.size() == 0) {
                    shareItems.add(target);
                } else {
                    shareItems.add(dex, target);
                }
            }
        }

        if (shareItems.size() == 0) {
            return false;
        } else {
            // Null package and class make onItemClick open the system chooser; priority 6 is
            // higher than any configured one.
            target = new ShareTarget(null, null, ResourceCache.shareInfos[6],
                    mContext.getResources().getDrawable(R.drawable.share_more),
                    (byte) 6);
            shareItems.add(target);
            return true;
        }
    }

    public void loadConfig() {
        String[] infos = null;
        shareConfig = new HashMap();
        // Indexes 0 to 5 are targets, while entries 6 and 7 serve as the chooser row label and
        // chooser title. An entry is kept only if it splits into exactly two tokens, name then
        // label, and its index becomes the priority: entry 2 reading "pkg Label" maps pkg to "2
        // Label".
        for (int i = 0; i <= 5; i++) {
            infos = ResourceCache.shareInfos[i].split(" ");
            if (infos != null && infos.length == 2) {
                shareConfig.put(infos[0], i + 0 + " " + infos[1]);
            }
        }
    }

    @Override
    public int getCount() {
        return shareItems.size();
    }

    @Override
    public Object getItem(int idx) {
        if (shareItems != null && idx < shareItems.size()) {
            return (Object) shareItems.get(idx);
        }
        return null;
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    @Override
    public View getView(int idx, View ccv, ViewGroup parent) {

        // Reuses the recycled row when one is passed and inflates share_item only otherwise.
        if (ccv == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ccv = inflater.inflate(R.layout.share_item, null);
        }
        final Object obj = getItem(idx);

        if (obj != null) {
            ((TextView) ccv.findViewById(R.id.share_label))
                    .setText(((ShareTarget) obj).getDescription());
            ((ImageView) ccv.findViewById(R.id.share_icon))
                    .setImageDrawable(((ShareTarget) obj).getIcon());
        }
        return ccv;
    }

    @Override
    public void onItemClick(AdapterView adView, View view, int pos,
            long itemId) {
        final Object obj = getItem(pos);
        if (obj != null) {
            String packageName = ((ShareTarget) obj).getPackageName();
            String className = ((ShareTarget) obj).getClassName();
            // Both names are null only for the chooser entry.
            if (packageName != null && className != null) {
                if (packageName.equals("com.tencent.mm")) {
                    // The text extras stay unless wx_stay_text is explicitly false, because an
                    // absent extra reads as true; otherwise only the image stream is sent.
                    if (!shareIntent.getBooleanExtra("wx_stay_text", true)) {
                        shareIntent.removeExtra("sms_body");
                        shareIntent.removeExtra("android.intent.extra.TEXT");
                    }
                }
                shareIntent.setClassName(packageName, className);
                // Explicit launch, after which the host is finished, so mContext must be an
                // Activity here; the chooser branch below leaves it open.
                mContext.startActivity(shareIntent);
                ((Activity) mContext).finish();
            } else {
                mContext.startActivity(Intent.createChooser(shareIntent,
                        ResourceCache.shareInfos[7]));
            }
        }
    }
}
