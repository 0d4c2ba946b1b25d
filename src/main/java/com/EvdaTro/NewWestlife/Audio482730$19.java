package com.EvdaTro.NewWestlife;

import android.widget.Toast;

final class Audio482730$19
implements Runnable
{
  final Audio482730 owner;

  Audio482730$19(Audio482730 paramOwner)
  {
    this.owner = paramOwner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
