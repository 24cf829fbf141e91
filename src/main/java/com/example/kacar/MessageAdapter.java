/*
 * Keeps the chat's messages in one list and maps each message's type to its own row layout and
 * text view. Callers add messages, swap a placeholder for its result with replace, and after
 * changing a message's text call update so its row is redrawn.
 */
package com.example.kacar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天列表的适配器：用户提问、机器人回答、加载中、错误四种消息
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * Only text is mutable, so a shown message can be edited in place and then redrawn through
     * update.
     */
    public static class Message {
        public static final int TYPE_USER = 0;
        public static final int TYPE_BOT = 1;
        public static final int TYPE_LOADING = 2;
        public static final int TYPE_ERROR = 3;

        final int type;
        String text;

        public Message(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    // 按消息类型排列的布局和其中的文本控件
    private static final int[] LAYOUTS = {R.layout.item_message_right, R.layout.item_message_left,
            R.layout.item_message_loading, R.layout.item_message_error};
    /**
     * Both arrays are indexed by the TYPE_ constants 0 to 3, so their order must match them: type
     * 2 gets the loading layout and text_loading.
     */
    private static final int[] TEXT_IDS = {R.id.text_message_body, R.id.text_message_body,
            R.id.text_loading, R.id.text_error};

    private final List<Message> messages = new ArrayList<>();

    public void add(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    // 用新消息替换旧消息；旧消息已不在列表中时追加到末尾
    public void replace(Message oldMessage, Message newMessage) {
        // indexOf compares with equals, which Message does not override, so it finds this exact
        // instance rather than one with the same text.
        int index = messages.indexOf(oldMessage);
        if (index < 0) {
            add(newMessage);
            return;
        }
        messages.set(index, newMessage);
        notifyItemChanged(index);
    }

    public void update(Message message) {
        notifyItemChanged(messages.indexOf(message));
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the message type returned by getItemViewType, used directly as the array
        // index.
        View view = LayoutInflater.from(parent.getContext()).inflate(LAYOUTS[viewType], parent, false);
        return new ViewHolder(view, TEXT_IDS[viewType]);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(messages.get(position).text);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView, int textId) {
            super(itemView);
            text = itemView.findViewById(textId);
        }
    }
}
