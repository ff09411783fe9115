/*
 * Binds a two-level list of servers to an expandable list view, with each ServerInfo as a group
 * row and its children nodes as child rows. The framework sizes the list through getGroupCount and
 * getChildrenCount, then fills recycled rows through getGroupView and getChildView, which cache
 * their views in GroupViewHolder and ChildViewHolder. Both row builders read the current selection
 * from the MMKV store named connection_data, pick a display name for the app language with English
 * as fallback, and turn delay values into a label where 10000 and 10001 are sentinels. Flag icons
 * come either from a URL or from a bundled asset, loaded through Glide by loadFlagIcon.
 */
package com.zenvoria.netutilstec.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.dao.ServerInfo;
import com.zenvoria.netutilstec.ui.view.BorderTransform;
import com.zenvoria.netutilstec.utils.LocaleHelper;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state besides the context and the list, so every row is rebuilt from serverList and
 * MMKV each time the framework binds it.
 */
public final class PeerListAdapter extends BaseExpandableListAdapter {
    /**
     * Used to inflate rows, read colours, open flag assets and start Glide requests.
     */
    private Context context;
    /**
     * Public so callers can read or replace the list. A null list gives zero groups in
     * getGroupCount, but the row methods index it directly and rely on the framework asking only
     * for positions below that count.
     */
    public List<ServerInfo> serverList;

    public PeerListAdapter(Context context, List<ServerInfo> serverList) {
        this.context = context;
        this.serverList = serverList;
    }

    @Override
    public final int getGroupCount() {
        return serverList != null ? serverList.size() : 0;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // A group whose children list is null or holds exactly one node reports no children, so it
        // cannot expand. With two or more nodes it expands to that many rows, and an empty list
        // returns its size of 0.
        if (serverList.get(groupPosition) == null
                || serverList.get(groupPosition).getChildrenNode() == null
                || serverList.get(groupPosition).getChildrenNode().size() == 1) {
            return 0;
        }
        return serverList.get(groupPosition).getChildrenNode().size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return serverList.get(groupPosition);
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return serverList.get(groupPosition).getChildrenNode();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder holder;
        // Inflates the row and looks up its views only when there is no recycled row. A recycled
        // row already carries its holder in the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_group, parent, false);
            holder = new GroupViewHolder();
            holder.groupName = convertView.findViewById(R.id.tv_group_name);
            holder.expandIcon = convertView.findViewById(R.id.iv_expand);
            holder.peerIcon = convertView.findViewById(R.id.iv_peer_icon);
            holder.vipTag = convertView.findViewById(R.id.tv_vip_tag);
            holder.delayView = convertView.findViewById(R.id.tv_delay);
            holder.doneIcon = convertView.findViewById(R.id.iv_peer_done);
            holder.itemLayout = convertView.findViewById(R.id.rl_item);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder)convertView.getTag();
        }

        // A group with no child list, or an empty one, is a directly selectable server, so the
        // radio icon replaces the expand arrow. Groups with nodes show the arrow and keep the
        // radio's space with INVISIBLE.
        if (serverList.get(groupPosition).getChildrenNode() == null || (serverList.get(groupPosition).getChildrenNode() != null && serverList.get(groupPosition).getChildrenNode().isEmpty())) {
            holder.expandIcon.setVisibility(View.GONE);
            holder.doneIcon.setVisibility(View.VISIBLE);
        } else {
            holder.expandIcon.setVisibility(View.VISIBLE);
            holder.doneIcon.setVisibility(View.INVISIBLE);
        }
        // The selected group is the one whose id exactly equals the value stored under key id,
        // with "NULL" returned when nothing is saved. A match gets the white selected radio and
        // the themed background.
        String id = MMKV.mmkvWithID("connection_data").getString("id", "NULL");
        if (serverList.get(groupPosition) != null && serverList.get(groupPosition).getId().equals(id)) {
            holder.doneIcon.setImageResource(R.drawable.ic_radio_selected_white);
            holder.itemLayout.setBackgroundResource(R.drawable.bg_selector_server_button_theme);
        } else {
            holder.doneIcon.setImageResource(R.drawable.ic_radio_unselected);
            holder.itemLayout.setBackgroundResource(R.drawable.bg_selector_server_button);
        }
        // An isVip of 1 marks a VIP server, and any other value is shown as FREE. The delay text
        // takes the same colour as the tag.
        if (serverList.get(groupPosition) != null && serverList.get(groupPosition).getIsVip() == 1) {
            holder.vipTag.setBackgroundResource(R.drawable.bg_vip_rounded_corners_shape);
            holder.vipTag.setTextColor(context.getResources().getColor(R.color.colorTheme));
            holder.vipTag.setText("VIP");
            holder.delayView.setTextColor(context.getResources().getColor(R.color.colorTheme));
        } else {
            holder.vipTag.setBackgroundResource(R.drawable.bg_free_rounded_corners_shape);
            holder.vipTag.setTextColor(context.getResources().getColor(R.color.colorGray));
            holder.vipTag.setText("FREE");
            holder.delayView.setTextColor(context.getResources().getColor(R.color.colorGray));
        }
        // The enSimpleName is the icon source, either a URL or a country code as handled by
        // loadFlagIcon. It is also the key kept in the icon view's tag.
        String flagUrl = serverList.get(groupPosition).getEnSimpleName();
        if (serverList != null && !serverList.isEmpty() && serverList.get(groupPosition).getChildrenNode() != null) {
            // Pick the node name for the current app language, falling back to English
            String language = LocaleHelper.getLocale(context).getLanguage();
            ServerInfo server = serverList.get(groupPosition);
            String groupName = "";
            if (server != null && server.getChildrenNode() != null) {
                // English reads only the en name. Each other listed language tries its own field
                // first and then en, and a language not listed reads en. For example, in French
                // with fr null and en set, the row shows the en name; if no usable field is set,
                // the row shows an empty string.
                if (Locale.ENGLISH.getLanguage().equals(language)) {
                    if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (Locale.CHINESE.getLanguage().equals(language)) {
                    if (server.getNodeNames().getCn() != null) {
                        groupName = server.getNodeNames().getCn();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (Locale.FRENCH.getLanguage().equals(language)) {
                    if (server.getNodeNames().getFr() != null) {
                        groupName = server.getNodeNames().getFr();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (LocaleHelper.spanish.getLanguage().equals(language)) {
                    if (server.getNodeNames().getEs() != null) {
                        groupName = server.getNodeNames().getEs();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (LocaleHelper.portuguese.getLanguage().equals(language)) {
                    if (server.getNodeNames().getPt() != null) {
                        groupName = server.getNodeNames().getPt();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (LocaleHelper.arabic.getLanguage().equals(language)) {
                    if (server.getNodeNames().getSa() != null) {
                        groupName = server.getNodeNames().getSa();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (LocaleHelper.persian.getLanguage().equals(language)) {
                    if (server.getNodeNames().getIr() != null) {
                        groupName = server.getNodeNames().getIr();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (LocaleHelper.indonesian.getLanguage().equals(language)) {
                    if (server.getNodeNames().getId() != null) {
                        groupName = server.getNodeNames().getId();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (LocaleHelper.hindi.getLanguage().equals(language)) {
                    if (server.getNodeNames().getIn() != null) {
                        groupName = server.getNodeNames().getIn();
                    } else if (server.getNodeNames().getEn() != null) {
                        groupName = server.getNodeNames().getEn();
                    }
                } else if (server.getNodeNames().getEn() != null) {
                    groupName = server.getNodeNames().getEn();
                }
            }
            holder.groupName.setText(groupName);
        }
        // Skips reloading when this recycled row's icon tag already holds the same string, so
        // Glide is not restarted on every rebind. The tag is updated once the new load has been
        // started.
        if (!flagUrl.equals(holder.peerIcon.getTag())) {
            loadFlagIcon(holder.peerIcon, serverList.get(groupPosition).getEnSimpleName());
            holder.peerIcon.setTag(flagUrl);
        }

        // A delay of 10001 hides the delay label, 10000 shows "N/A"
        if (serverList.get(groupPosition).getChildrenNode() != null && serverList.get(groupPosition).getChildrenNode().size() == 0) {
            // Only the group's own delay counts here. Apart from 10001, any value of 10000 or
            // above shows N/A, so 10000 and 10500 both read N/A.
            if (serverList.get(groupPosition).getDelay() == 10001) {
                holder.delayView.setVisibility(View.INVISIBLE);
            } else if (serverList.get(groupPosition).getDelay() >= 10000) {
                holder.delayView.setText("N/A");
                holder.delayView.setVisibility(View.VISIBLE);
            } else {
                int delay = serverList.get(groupPosition).getDelay();
                holder.delayView.setText(delay + "ms");
                holder.delayView.setVisibility(View.VISIBLE);
            }
        } else if (serverList.get(groupPosition).getChildrenNode() != null) {
            // Scans the children for the smallest measured delay, with zero meaning none has been
            // seen yet. Each child also resets the label's visibility, so the last child decides
            // whether the label shows. For example, delays 150, 10000, 90 write 150ms, then leave
            // that text, because N/A only replaces it while nothing is measured, and finally write
            // 90ms.
            int minLatency = 0;
            for (ServerInfo.ChildrenNodeBean childrenNodeBean : serverList.get(groupPosition).getChildrenNode()) {
                if (childrenNodeBean.getDelay() == 10001) {
                    holder.delayView.setVisibility(View.INVISIBLE);
                } else if (childrenNodeBean.getDelay() == 10000) {
                    if (minLatency == 0) {
                        holder.delayView.setText("N/A");
                        // This grey overrides the VIP or FREE colour set above, and is applied
                        // only while no measured delay has been written.
                        holder.delayView.setTextColor(context.getResources().getColor(R.color.gnt_gray));
                    }
                    holder.delayView.setVisibility(View.VISIBLE);
                } else {
                    // The difference test is true when this delay is at most the current minimum,
                    // so an equal value just rewrites the same number.
                    if (minLatency == 0 || minLatency - childrenNodeBean.getDelay() >= 0) {
                        minLatency = childrenNodeBean.getDelay();
                    }
                    holder.delayView.setText(minLatency + "ms");
                    holder.delayView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A group with no child list has no delay to show, so the text is filled but the label
            // stays hidden.
            holder.delayView.setText(serverList.get(groupPosition).getDelay() + "ms");
            holder.delayView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Caches a group row's views once per inflated layout so rebinding avoids findViewById, and is
     * stored in the row's tag.
     */
    static final class GroupViewHolder {
        TextView groupName;
        ImageView expandIcon;
        ImageView peerIcon;
        TextView vipTag;
        TextView delayView;
        ImageView doneIcon;
        RelativeLayout itemLayout;
    }

    @Override
    public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_child, parent, false);
            holder = new ChildViewHolder();
            holder.doneIcon = convertView.findViewById(R.id.iv_peer_done);
            holder.nameView = convertView.findViewById(R.id.tv_peer_name);
            holder.delayView = convertView.findViewById(R.id.tv_delay);
            holder.divider = convertView.findViewById(R.id.ll_line);
            holder.vipTag = convertView.findViewById(R.id.tv_vip_tag);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder)convertView.getTag();
        }
        // The selected node is read from key service_id with default NA, which is a different key
        // from the group's id, and compared without regard to case.
        String id = MMKV.mmkvWithID("connection_data").decodeString("service_id", "NA");
        // With no saved service the icon becomes unselected, but its visibility stays as the
        // recycled row left it.
        if (id.equalsIgnoreCase("NA")) {
            holder.doneIcon.setImageResource(R.drawable.ic_radio_unselected);
        }
        else if (serverList.get(groupPosition) != null && !(serverList.get(groupPosition).getChildrenNode().size() == 0)) {
            // Each child's serverId is compared with the saved id, and the radio is made visible
            // in both branches.
            String itemId = serverList.get(groupPosition).getChildrenNode().get(childPosition).getServerId();
            if (itemId.equalsIgnoreCase(id)) {
                holder.doneIcon.setImageResource(R.drawable.ic_radio_selected);
                holder.doneIcon.setVisibility(View.VISIBLE);
            } else {
                holder.doneIcon.setImageResource(R.drawable.ic_radio_unselected);
                holder.doneIcon.setVisibility(View.VISIBLE);
            }
        }
        // Hides the divider under the last node so the group ends without a line. With three
        // nodes, for example, only position 2 hides it.
        if (serverList.get(groupPosition) != null && childPosition == serverList.get(groupPosition).getChildrenNode().size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        // FREE children use colorThemeGray for the tag and delay, where the group row uses
        // colorGray.
        if (serverList.get(groupPosition) != null && serverList.get(groupPosition).getChildrenNode().get(childPosition).getIsVip() == 1) {
            holder.vipTag.setBackgroundResource(R.drawable.bg_vip_rounded_corners_shape);
            holder.vipTag.setTextColor(context.getResources().getColor(R.color.colorTheme));
            holder.vipTag.setText("VIP");
            holder.delayView.setTextColor(context.getResources().getColor(R.color.colorTheme));
        }
        else {
            holder.vipTag.setBackgroundResource(R.drawable.bg_free_rounded_corners_shape);
            holder.vipTag.setTextColor(context.getResources().getColor(R.color.colorThemeGray));
            holder.vipTag.setText("FREE");
            holder.delayView.setTextColor(context.getResources().getColor(R.color.colorThemeGray));
        }
        // Pick the node name for the current app language, falling back to English
        List<ServerInfo.ChildrenNodeBean> childNodes = serverList.get(groupPosition).getChildrenNode();
        String language = LocaleHelper.getLocale(context).getLanguage();
        String childName = "";
        // Applies the same language rule as the group row to the child's own node names. An empty
        // list or a null node leaves the name empty.
        if (!childNodes.isEmpty() && childNodes.get(childPosition) != null) {
            ServerInfo.ChildrenNodeBean child = childNodes.get(childPosition);
            if (Locale.ENGLISH.getLanguage().equals(language)) {
                if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (Locale.CHINESE.getLanguage().equals(language)) {
                if (child.getNodeNames().getCn() != null) {
                    childName = child.getNodeNames().getCn();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (Locale.FRENCH.getLanguage().equals(language)) {
                if (child.getNodeNames().getFr() != null) {
                    childName = child.getNodeNames().getFr();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (LocaleHelper.spanish.getLanguage().equals(language)) {
                if (child.getNodeNames().getEs() != null) {
                    childName = child.getNodeNames().getEs();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (LocaleHelper.portuguese.getLanguage().equals(language)) {
                if (child.getNodeNames().getPt() != null) {
                    childName = child.getNodeNames().getPt();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (LocaleHelper.arabic.getLanguage().equals(language)) {
                if (child.getNodeNames().getSa() != null) {
                    childName = child.getNodeNames().getSa();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (LocaleHelper.persian.getLanguage().equals(language)) {
                if (child.getNodeNames().getIr() != null) {
                    childName = child.getNodeNames().getIr();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (LocaleHelper.indonesian.getLanguage().equals(language)) {
                if (child.getNodeNames().getId() != null) {
                    childName = child.getNodeNames().getId();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (LocaleHelper.hindi.getLanguage().equals(language)) {
                if (child.getNodeNames().getIn() != null) {
                    childName = child.getNodeNames().getIn();
                } else if (child.getNodeNames().getEn() != null) {
                    childName = child.getNodeNames().getEn();
                }
            } else if (child.getNodeNames().getEn() != null) {
                childName = child.getNodeNames().getEn();
            }
        }
        holder.nameView.setText(childName);
        // Child delays use exact sentinels: 10001 hides the label and only 10000 shows N/A, so a
        // value such as 10500 prints as 10500ms. A null group also hides the label.
        if (serverList.get(groupPosition) == null || serverList.get(groupPosition).getChildrenNode().get(childPosition).getDelay() == 10001) {
            holder.delayView.setVisibility(View.INVISIBLE);
        } else if (serverList.get(groupPosition).getChildrenNode().get(childPosition).getDelay() == 10000) {
            holder.delayView.setText("N/A");
            holder.delayView.setVisibility(View.VISIBLE);
        } else {
            int delay = serverList.get(groupPosition).getChildrenNode().get(childPosition).getDelay();
            holder.delayView.setText(delay + "ms");
            holder.delayView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a child row's views in its tag, in the same way as GroupViewHolder.
     */
    static final class ChildViewHolder {
        ImageView doneIcon;
        TextView nameView;
        TextView delayView;
        TextView vipTag;
        LinearLayout divider;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be tapped.
        return true;
    }

    /**
     * A string containing http is loaded as a remote image, and anything else is treated as a code
     * naming a bundled asset. Both paths use the same placeholder and a BorderTransform with
     * different parameters.
     */
    private void loadFlagIcon(ImageView flagView, String countryCode) {
        if (countryCode.contains("http")) {
            Glide.with(this.context).load(countryCode)
                    .placeholder(R.drawable.ic_logo_peers)
                    .transform(new BorderTransform(context,2,5,context.getResources().getColor(R.color.gnt_gray),5))
                    .into(flagView);
        } else {
            // Lower-casing means "US" and "us" open the same asset file name.
            Bitmap bitmap = loadFlagBitmap(countryCode.toLowerCase());
            // With no bitmap, the placeholder replaces whatever image the recycled view had.
            if (bitmap != null) {
                Glide.with(this.context).load(bitmap)
                        .placeholder(R.drawable.ic_logo_peers)
                        .transform(new BorderTransform(context,8,1,context.getResources().getColor(R.color.gnt_gray),15))
                        .into(flagView);
            } else {
                // Clearing first cancels any Glide load still pending for this recycled view, so a
                // late result cannot overwrite the placeholder.
                Glide.with(this.context).clear(flagView);
                flagView.setImageResource(R.drawable.ic_logo_peers);
            }
        }
    }

    private Bitmap loadFlagBitmap(String countryId) {
        Bitmap bitmap = null;
        try (InputStream in = context.getAssets().open("flags/" + countryId + "@3x.png")) {
            bitmap = BitmapFactory.decodeStream(in);
        }catch (IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }
}
