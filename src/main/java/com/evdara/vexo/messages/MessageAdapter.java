/*
 * Adapts the shared model's inbox list to a ListView. The count, each item and each row are read
 * live from SharedModel, so the adapter keeps no copy of the messages. A local broadcast receiver
 * registered in the constructor calls notifyDataSetChanged on every inbox-change intent. That
 * receiver stays registered, holding this adapter and its context, until unregister is called.
 */
package com.evdara.vexo.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.evdara.vexo.model.SharedModel;

/**
 * The inbox rows, one MessageView per message of the shared model. The list refreshes itself
 * whenever the model announces an inbox change.
 */
public class MessageAdapter extends BaseAdapter {
    private Context mContext;
    private BroadcastReceiver mReceiver;

    public MessageAdapter(Context context) {
        mContext = context;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyDataSetChanged();
            }
        };
        // The receiver is registered with the context that was passed in, and unregister removes
        // it through mContext, which is that same context.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, new IntentFilter(SharedModel.INBOX_CHANGE_INTENT));
    }

    /**
     * Stops the refreshes on inbox changes; the inbox screen calls it when it is destroyed.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    public int getCount() {
        return SharedModel.sharedModel().inboxMessages().size();
    }

    @Override
    public Object getItem(int position) {
        return SharedModel.sharedModel().inboxMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different message once the inbox list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MessageView messageView;
        // A recycled row is reused only if it is a MessageView. Otherwise a new row is made with
        // list layout params: full width and its own height.
        if (view instanceof MessageView) {
            messageView = (MessageView) view;
        } else {
            messageView = new MessageView(mContext);
            messageView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        // Every returned row, new or recycled, is rebound to the message now at this position, so
        // a recycled row never shows its previous message.
        messageView.setMessage(SharedModel.sharedModel().inboxMessages().get(position));
        return messageView;
    }
}
