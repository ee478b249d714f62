package solrovan.com.tab2.adapter;

/**
 * Only the type of RiliActivity's adapterCity field; nothing builds or calls it.
 */
public class SpinnerArrayAdapter {
}
