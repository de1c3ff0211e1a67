/*
 * RecyclerView adapter that shows each ScheduleItem as a title and subtitle row, with the text
 * chosen by the entry's type. SchedulePresenter builds the items, and ScheduleFragment wraps this
 * adapter in a section adapter that adds the headers. Row elevation marks the rows whose schedule
 * is currently active.
 */
package com.welsanor.settings.today.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;

import java.util.Collections;
import java.util.List;

import unnamed.CallStatus;
import unnamed.DialStep;
import unnamed.DisconnectStatus;
import unnamed.GreetingStatus;
import unnamed.ScheduleEntry;
import unnamed.TimelineEntry;
import androidx.core.view.ViewCompat;

/**
 * Adapter holds a list of schedule entries. Each entry has the corresponding status and time slot.
 */
public class TodayScheduleAdapter extends RecyclerView.Adapter<TodayScheduleAdapter.StatusViewHolder> {

  public Context context;
  public LayoutInflater inflater;
  public List<ScheduleItem> items = Collections.emptyList();
  public View.OnClickListener clickListener;

  public TodayScheduleAdapter(Context context, List<ScheduleItem> items, View.OnClickListener clickListener) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    // The caller's list is used directly rather than copied, so later changes to it show up on the
    // next bind.
    this.items = items;
    this.clickListener = clickListener;
  }

  @Override
  public void onBindViewHolder(final StatusViewHolder holder, int position) {
    final ScheduleEntry statusEntry = items.get(position).getEntry();
    // The type checks run in order. Any entry that is not a DialStep, GreetingStatus or
    // DisconnectStatus shows the no-busy-step title.
    if (statusEntry instanceof DialStep) {
      DialStep dialStep = (DialStep) statusEntry;
      holder.title.setText(dialStep.getRingText(context));
      holder.subtitle.setText(dialStep.describeContacts(context));
      // Subtitle visibility is set in every branch, because recycled holders keep whatever state
      // the previous row left.
      holder.subtitle.setVisibility(View.VISIBLE);
    } else if (statusEntry instanceof GreetingStatus) {
      GreetingStatus greetingStatus = (GreetingStatus) statusEntry;
      String[] allGreetings = context.getResources().getStringArray(R.array.greetings);
      holder.title.setText(R.string.voice_mail);
      // The greeting index must fall within the greetings string array.
      holder.subtitle.setText(allGreetings[greetingStatus.getGreetingIndex()]);
      holder.subtitle.setVisibility(View.VISIBLE);
    } else if (statusEntry instanceof DisconnectStatus) {
      holder.title.setText(R.string.settings_disconnect_call);
      holder.subtitle.setVisibility(View.GONE);
    } else {
      holder.title.setText(R.string.settings_no_busy_step);
      holder.subtitle.setVisibility(View.GONE);
    }

    TimelineEntry currentSchedule = items.get(position).getSchedule();
    // Active schedules get elevation 10 and all others 1. Setting it in both branches keeps a
    // recycled view from carrying over the old elevation.
    if (currentSchedule != null && currentSchedule.isActive()) {
      ViewCompat.setElevation(holder.itemView, 10f);
    } else {
      ViewCompat.setElevation(holder.itemView, 1f);
    }
  }

  @Override
  public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.adapter_status, parent, false);
    return new StatusViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public class StatusViewHolder extends RecyclerView.ViewHolder {

    public View itemView;
    public TextView title;
    public TextView subtitle;

    public StatusViewHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
      title = itemView.findViewById(R.id.tvTitle);
      subtitle = itemView.findViewById(R.id.tvSubtitle);
      // The listener is read when the holder is created. With a null listener, which is what
      // ScheduleFragment passes, no click handler is set.
      itemView.setOnClickListener(clickListener);
      ViewCompat.setElevation(itemView, 1f);
    }
  }

  /**
   * index is the entry's position within its schedule's entry list, and it is 0 for the
   * presenter's placeholder row. timeSlot and index have no getters and are read as fields.
   */
  public static class ScheduleItem {

    public CallStatus timeSlot;
    public ScheduleEntry entry;
    public int index;
    public TimelineEntry schedule;

    public ScheduleItem(CallStatus timeSlot, ScheduleEntry entry, int index, TimelineEntry schedule) {
      this.timeSlot = timeSlot;
      this.entry = entry;
      this.index = index;
      this.schedule = schedule;
    }

    public TimelineEntry getSchedule() {
      return schedule;
    }

    public ScheduleEntry getEntry() {
      return entry;
    }
  }
}
