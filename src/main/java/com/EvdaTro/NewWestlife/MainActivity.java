/*
 * Shows one list row per entry of TITLES and opens the activity at the same index of SCREENS when
 * a row is tapped.
 */
package com.EvdaTro.NewWestlife;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the one chosen. The screens'
 * activity_000_classes names it as their parent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
  static final Class<?>[] SCREENS = { Audio482728.class, Audio482730.class, Audio482731.class,
    Audio482732.class, Audio482734.class, Audio482735.class };
  /**
   * Must stay parallel to SCREENS: the row position picks from both arrays, so a length or order
   * mismatch opens the wrong screen or throws on a tap.
   */
  static final int[] TITLES = { R.string.Audio482728_activity_title, R.string.Audio482730_activity_title,
    R.string.Audio482731_activity_title, R.string.Audio482732_activity_title, R.string.Audio482734_activity_title,
    R.string.Audio482735_activity_title };
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = getString(TITLES[i]);
    }
    ListView list = new ListView(this);
    // Gives the list a fixed id, which lets the framework save and restore its state across
    // recreation.
    list.setId(android.R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
    setContentView(list);
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // position is the row index and indexes SCREENS directly, with no other lookup.
    startActivity(new Intent(this, SCREENS[position]));
  }
}
