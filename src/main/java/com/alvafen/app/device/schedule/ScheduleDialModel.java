/*
 * Models a 24-hour dial in 15-minute steps, giving 96 items with a main mark at each hour, and
 * maps positions to Time values and back.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.app.common.dialview.DialModel;
import com.alvafen.domain.schedule.Time;

public class ScheduleDialModel extends DialModel<Time> {

  private static int MINUTES = 4;

  @Override
  protected int getItemsCount() {
    return 24 * MINUTES;
  }

  @Override
  protected int getMainItemsCount() {
    return 24;
  }

  @Override
  protected int mainIndex(int index) {
    return index * MINUTES;
  }

  @Override
  protected Time itemAt(int adapterPosition) {

    int hour = adapterPosition / MINUTES;
    // Position 37 gives hour 37 / 4 = 9 and minute (37 % 4) * 15 = 15, so 9:15.
    int minute = (adapterPosition % MINUTES) * 15;

    return new Time(hour, minute);
  }

  @Override
  protected Time mainItemAt(int adapterPosition) {
    // Offset by one hour: main position 0 gives 1:00.
    return new Time(adapterPosition + 1, 0);
  }

  @Override
  protected int indexFor(Time time) {
    // Inverse of itemAt that rounds minutes down: 9:40 gives 9 * 4 + 40 / 15 = 36 + 2 = 38, the
    // 9:30 slot.
    return time.getHour() * MINUTES + (time.getMinute() / 15);
  }

  @Override
  protected String displayItem(Time time) {
    return time.getAmPmHour() + "";
  }

  @Override
  protected boolean isInRange(Time time) {
    return time.isDayTime();
  }
}
