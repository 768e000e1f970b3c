// Stand-in for a host entity that a space import refuses.
package bucket.search.persistence;

public class IndexQueueEntry {
}
