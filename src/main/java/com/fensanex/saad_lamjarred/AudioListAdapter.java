/*
 * Binds a Playlist to RecyclerView rows and turns row taps and long presses into callbacks that
 * carry the track index. Every bind reads the playlist the adapter holds, so a new playlist has to
 * come through setPlaylist. Its notifyDataSetChanged rebinds every row, including the now-playing
 * mark, which follows isCurrentIndex. Each RowHolder is both the click listener and the
 * context-menu listener of its row, and it reports getAdapterPosition, the row's position in the
 * adapter when the event happens.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track's row shows the
 * now-playing mark. A tap selects the row; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
  /**
   * Receives the tapped row's adapter position, which is also the track's index in the playlist.
   */
  public interface OnRowSelectedListener {
    void onRowSelected(int trackIndex);
  }

  public interface OnRowContextMenuListener {
    void onCreateRowContextMenu(ContextMenu menu, int trackIndex);
  }

  private final LayoutInflater inflater;
  private final OnRowSelectedListener selectedListener;
  private final OnRowContextMenuListener contextMenuListener;
  private final int rowLayout;
  /**
   * May be null, and then the adapter reports zero rows.
   */
  private Playlist playlist;

  public AudioListAdapter(Context context, OnRowSelectedListener selectedListener, OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.selectedListener = selectedListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    this.notifyDataSetChanged();
  }

  /**
   * Null without a playlist or for an index outside it.
   */
  public AudioItem getItem(int position) {
    return this.playlist != null ? this.playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist there are zero rows, so RecyclerView binds nothing and onBindViewHolder
    // only runs while a playlist is set.
    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row itself. The parent is still passed
    // so the layout params of rowLayout apply.
    return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    holder.title.setText(this.playlist.getItem(position).title);
    // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether or not the row
    // is current.
    holder.nowPlaying.setVisibility(this.playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
  }

  final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final View nowPlaying;

    RowHolder(View row) {
      super(row);
      this.title = row.findViewById(R.id.title);
      this.nowPlaying = row.findViewById(R.id.now_playing);
      row.setOnClickListener(this);
      // A view with this listener opens a context menu on a long press.
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is pending, and the
      // listener receives it as it is.
      AudioListAdapter.this.selectedListener.onRowSelected(this.getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      AudioListAdapter.this.contextMenuListener.onCreateRowContextMenu(menu, this.getAdapterPosition());
    }
  }
}
