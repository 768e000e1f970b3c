// Stand-in for the wiki host's entity IndexQueueEntry: only its name is used, to refuse it in a space import.
package bucket.search.persistence;

public class IndexQueueEntry {
}
