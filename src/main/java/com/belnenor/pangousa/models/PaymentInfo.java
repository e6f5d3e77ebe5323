/*
 * Public-field holder with no methods; callers read and write its fields directly.
 */
package com.belnenor.pangousa.models;

public class PaymentInfo {
	public boolean ticketPago;
	public int dataPagamento;
	public int numeroTicket;
	public int rps;
	public int dataHoraSaida;
	public String mensagem;

}
