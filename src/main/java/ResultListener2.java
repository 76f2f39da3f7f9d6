public interface ResultListener2 {

    void onResult(long id, long query, long objectId, String[] categories);
}
