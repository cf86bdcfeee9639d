// Stand-in for the Voldemort client/server (voldemort.client.StoreClientFactory), which no registry serves.
package voldemort.client;

public interface StoreClientFactory {

	<K, V> StoreClient<K, V> getStoreClient(String storeName);
}
