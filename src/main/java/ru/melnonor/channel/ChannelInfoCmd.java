package ru.melnonor.channel;

/**
 * Команды для запроса информации о каналах связи устройства
 */
public enum ChannelInfoCmd {
  /**
   * Запросить статус всех SIM карт
   */
  SIM_INFO,
  /**
   * Запросить номер активной сим карты
   */
  MG_ACTIVE_SIM,
  /**
   * Запросить уровень сигнала GSM модема
   */
  GSM_SIGNAL_LEVEL,
  /**
   * Запросить статус LAN соединения
   */
  LAN_CONNECTED,
  /**
   * Запросить данные об уровне сигнала WIFI
   */
  WIFI_LEVEL
}
