package ru.melnonor.idp.connector;

/** 
 * Коннектор-"заглушка" позволяет использовать методы интерфейса IDPConnector в случаях, когда такой не имеется.
 *
 */
public class IDPDummyConnector extends IDPConnector {

    
    public IDPDummyConnector() {
        // No handler, id 0 and name "DC". start and stop do nothing and never throw.
        super(null, 0, "DC", false);
    }

    @Override
    public void start() throws IDPConnectorException {
    }

    @Override
    public void stop() throws IDPConnectorException {
    }

    
}
