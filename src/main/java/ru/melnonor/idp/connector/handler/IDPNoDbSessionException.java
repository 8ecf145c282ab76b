package ru.melnonor.idp.connector.handler;

/** 
 * Исключение, сигнализирующее, что принимаемый от сверяемого объекта фрейм 
 * не относится к сессии БД. Соответствтенно, подтверждение
 * не должно посылаться вызывающему. 
 */
public class IDPNoDbSessionException extends IDPMessageHandlerException
{

    /**
     * Callers catching IDPMessageHandlerException also catch this; catch it first to skip
     * acknowledgement.
     */
    public IDPNoDbSessionException(String msg)
    {
        super(msg);
    }
}
