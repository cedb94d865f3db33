/*
 * Adapter that turns a list of authed users into rows showing nickname, account and an avatar
 * loaded with Glide. Rows are recycled through a ViewHolder stored as the view tag. Each avatar
 * bitmap is drawn through a rounded drawable by the inner AvatarTarget.
 */
package cn.norvavio.note.login.web;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.yunkit.model.account.AuthedUsers;

import java.util.List;

public class AuthedUserAdapter extends BaseAdapter {
    private Context context;
    private List<AuthedUsers.AuthedUser> users;
    private LayoutInflater inflater;

    public AuthedUserAdapter(Context context, List<AuthedUsers.AuthedUser> users) {
        this.context = context;
        // The list reference is kept as given, so the count and the rows follow whatever list the
        // caller passed in.
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position; AccountChooserDialog picks the user by position, not by
        // this id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        View view = null;

        // A new row is inflated only when there is no recycled view. A recycled view reuses the
        // holder from its tag, and its fields are simply overwritten below.
        if (convertView == null) {
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.home_roaming_choose_account_item, null);
            vh.avatar = (ImageView) view.findViewById(R.id.home_roaming_choose_account_avatar);
            vh.nickname = (TextView) view.findViewById(R.id.home_roaming_choose_nickname);
            vh.account = (TextView) view.findViewById(R.id.home_roaming_choose_account);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ViewHolder) view.getTag();
        }

        AuthedUsers.AuthedUser user = users.get(position);
        vh.nickname.setText(user.nickname);
        vh.account.setText(user.account);

        // A new Glide request is made on every bind, including for recycled rows, and it targets
        // the row's avatar view.
        com.bumptech.glide.Glide.with(context)
                .load(user.avatar_url)
                .asBitmap()
                .into(new AvatarTarget(vh.avatar));

        return view;
    }

    private class AvatarTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {

        public AvatarTarget(ImageView view) {
            super(view);
        }

        // 头像显示为圆角
        @Override
        protected void setResource(Bitmap bitmap) {
            Resources res = AppBase.getInstance().getResources();
            androidx.core.graphics.drawable.RoundedBitmapDrawable roundedImg = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(res, bitmap);

            // The radius is 2 dp in pixels: with a display density of 3.0 the corners get a 6 px
            // radius.
            roundedImg.setCornerRadius(res.getDisplayMetrics().density * 2);
            view.setImageDrawable(roundedImg);
        }
    }

    class ViewHolder {
        ImageView avatar;
        TextView nickname;
        TextView account;
    }
}
