package io.aldaza;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notifies any attached consumer ({@code Inbox}) of any incoming data ({@code byte[]}).
 * The reception order is from oldest to newest.
 *
 * Each consumer can apply a filter ({@code Filter}).
 * Filters cannot be removed. You need to remove any attached consumers.
 */
public class Notifier {
  private final List<Pair<Inbox, Filter>> inboxes = new CopyOnWriteArrayList<Pair<Inbox, Filter>>();

  /**
   * @param inbox a function to be called each time data is received.
   * @param filter the filter associated with the function {@code inbox}.
   */
  public void addInbox(Inbox inbox, Filter filter) {
    // A null filter is allowed and means that every payload is delivered.
    if (inbox == null) throw new IllegalArgumentException("Inbox cannot be null");
    inboxes.add(new Pair<Inbox, Filter>(inbox, filter));
  }

  /**
   * @param inbox a function to be called each time data is received.
   * @param filter the filter associated with the function {@code inbox}.
   */
  public void removeInbox(Inbox inbox, Filter filter) {
    // Inboxes are matched by identity, not by equals. An entry with a null filter is removed
    // whatever filter is passed; otherwise filter must not be null.
    inboxes.removeIf(holder -> holder.first == inbox && (holder.second == null || filter.equals(holder.second)));
  }

  /**
   * Notify all consumer passing data and options.
   *
   * Consuming order is guaranteed from the oldest to newest.
   *
   * @param payload the incoming data.
   * @param options the options to pass to the {@code Inbox} object.
   */
  public void notify(byte[] payload, Json options) {
    // The list is copied on each change, so inboxes attached or detached meanwhile, from any
    // thread, leave this delivery as it began.
    for (Pair<Inbox, Filter> holder : inboxes) {
      if (holder.second == null || holder.second.call(payload, options)) {
        holder.first.call(payload, options);
      }
    }
  }
}
