/*
 * Fills each user row with the nick in the given typeface and loads the small avatar, whose URL
 * User.getAvatarUrl builds from that nick.
 */
package ru.rallevel.tiptop.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.models.User;

/**
 * Users by nick, each with the avatar.
 */
public class UserListAdapter extends ArrayAdapter<String> {
    private final Typeface typeface;

    public UserListAdapter(Context context, List<String> nicks, Typeface typeface) {
        super(context, R.layout.list_item_user, nicks);
        this.typeface = typeface;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_user, parent, false);
        }
        String nick = getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.user_list_nick);
        text.setTypeface(typeface);
        text.setText(nick);
        // A recycled ImageView is passed again for the new nick, and the loader binds it to this
        // nick's avatar URL.
        ImageLoader.getInstance().displayImage(User.getAvatarUrl(nick, User.AvatarType.SMALL),
                (ImageView) convertView.findViewById(R.id.user_list_avatar));
        return convertView;
    }
}
