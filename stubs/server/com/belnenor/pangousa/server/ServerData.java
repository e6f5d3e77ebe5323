// Replacement server: the data it ships with (accounts, the shared sysInformation, cities with their zones).
package com.belnenor.pangousa.server;

/**
 * Keys are the app's Gson field names. An account's sysInformation holds only what differs from
 * the shared one. A zone's "rate" (per hour) is the server's own and the app ignores it.
 */
final class ServerData {

	static final String JSON = """
	{
	"sysInformation": {"mapDataProvider": 1, "permitsMode": 0, "receiveNotifications": 1, "AskForStates": true,
		"FAQUrl": "http://www.parking-app.example/faq", "TermsOfServiceURL": "http://www.parking-app.example/terms",
		"currencySymbol": "$", "CountryCode": "US", "helpDeskPhoneNumber": "+14155550100", "servicePhoneNumber": "+14155550100",
		"supportEmailAddress": "support@parking-app.example", "defaultCountryPrefix": "+1",
		"valetParkingStepsInterval": 5, "valetParkingStepsCount": 4, "valetParkingSteps": [5, 10, 15, 20],
		"parkoMode": 1, "payGarageMode": 1, "paymentURL": "http://users.parking-app.example/payment",
		"reminderServiceMode": 1, "reminderServicePrice": 0.99, "reminderServiceURL": "http://www.parking-app.example/reminder",
		"minPrepaidAmount": 10, "maxPrepaidAmount": 100, "stepPrepaid": 5},
	"accounts": [
		{"password": "park1234", "user": {"email": "driver@example.com", "first_name": "Dana", "last_name": "Driver",
			"account_num": "100234", "phoneNumber": "4155550123", "prefix": "+1", "isContactPerson": true, "canPark": 1,
			"balance": 25.0, "hasReminderService": 0, "reminderServicePrice": 0.99, "baseURL": "http://users.parking-app.example/mobileapi/api",
			"carsStatus": [
				{"car_no": "7ABC123,CA", "nickName": "Civic", "currencySymbol": "$", "parked": false, "location": {}},
				{"car_no": "8XYZ789,CA", "nickName": "Van", "currencySymbol": "$", "parked": false, "location": {}}],
			"driverInformation": [{"firstName": "Dana", "lastName": "Driver", "phone": "4155550123", "prefix": "+1"}],
			"permits": [], "settings": [], "sysInformation": {}}},
		{"password": "prepaid99", "user": {"email": "prepaid@example.com", "first_name": "Pat", "last_name": "Prepaid",
			"account_num": "100567", "phoneNumber": "2135550199", "prefix": "+1", "isContactPerson": true, "canPark": 1,
			"balance": 40.0, "hasReminderService": 1, "reminderServicePrice": 0.99, "baseURL": "http://users.parking-app.example/mobileapi/api",
			"carsStatus": [
				{"car_no": "5PQR456,CA", "nickName": "Sedan", "currencySymbol": "$", "parked": false, "location": {}}],
			"driverInformation": [{"firstName": "Pat", "lastName": "Prepaid", "phone": "2135550199", "prefix": "+1"}],
			"permits": [], "settings": [], "sysInformation": {"payGarageMode": 2}}},
		{"password": "permit42", "user": {"email": "permit@example.com", "first_name": "Perry", "last_name": "Permit",
			"account_num": "100678", "phoneNumber": "4155550144", "prefix": "+1", "isContactPerson": true, "canPark": 1,
			"balance": 15.0, "hasReminderService": 0, "reminderServicePrice": 0.99, "baseURL": "http://users.parking-app.example/mobileapi/api",
			"carsStatus": [
				{"car_no": "4LMN321,CA", "nickName": "Hatch", "currencySymbol": "$", "parked": false, "location": {},
					"permit": {"permit_id": 501, "permit_name": "Residential Zone A", "start_time": 1767225600, "end_time": 1798761600}}],
			"driverInformation": [{"firstName": "Perry", "lastName": "Permit", "phone": "4155550144", "prefix": "+1"}],
			"permits": [{"permit_id": 501, "permit_name": "Residential Zone A", "start_time": 1767225600, "end_time": 1798761600},
				{"permit_id": 502, "permit_name": "Residential Zone B", "start_time": 1767225600, "end_time": 1798761600}],
			"settings": [], "sysInformation": {"permitsMode": 1}}},
		{"password": "member33", "user": {"email": "member@example.com", "first_name": "Morgan", "last_name": "Member",
			"account_num": "100901", "phoneNumber": "4155550166", "prefix": "+1", "isContactPerson": false, "canPark": 1,
			"balance": 20.0, "hasReminderService": 0, "reminderServicePrice": 0.99, "baseURL": "http://users.parking-app.example/mobileapi/api",
			"carsStatus": [
				{"car_no": "3JKL654,CA", "nickName": "Pool car", "currencySymbol": "$", "parked": false, "location": {}}],
			"driverInformation": [{"firstName": "Morgan", "lastName": "Member", "phone": "4155550166", "prefix": "+1"},
				{"firstName": "Casey", "lastName": "Contact", "phone": "4155550155", "prefix": "+1"}],
			"permits": [], "settings": [], "sysInformation": {}}}],
	"cities": [
		{"id": 1, "name": "San Francisco", "Latitude": 37.7749, "Longitude": -122.4194, "minSpaceLength": 3, "maxSpaceLength": 5,
			"locationSensetivity": 500, "cityType": 0, "zones": [
			{"code": 101, "name": "Union Square", "parkingType": "ON_STREET", "latitude": 37.7880, "longtitude": -122.4075, "rate": 3.5,
				"barriers": [], "polygon": [{"latitude": 37.7895, "longitude": -122.4095}, {"latitude": 37.7895, "longitude": -122.4055},
				{"latitude": 37.7865, "longitude": -122.4055}, {"latitude": 37.7865, "longitude": -122.4095}]},
			{"code": 102, "name": "Fisherman's Wharf", "parkingType": "PRETIME", "latitude": 37.8080, "longtitude": -122.4177, "rate": 2.0,
				"parkingLimit": 120, "parkingLimitMin": 15, "parkingLimitStep": 15, "allowSelectMaximum": 1,
				"barriers": [], "polygon": [{"latitude": 37.8095, "longitude": -122.4200}, {"latitude": 37.8095, "longitude": -122.4150},
				{"latitude": 37.8065, "longitude": -122.4150}, {"latitude": 37.8065, "longitude": -122.4200}]},
			{"code": 103, "name": "Mission Garage", "parkingType": "OFF_STREET", "latitude": 37.7599, "longtitude": -122.4214, "rate": 2.5,
				"barriers": [{"name": "Gate A", "type": "Entry", "description": "Valencia St"}, {"name": "Gate B", "type": "Exit", "description": "18th St"}],
				"polygon": [{"latitude": 37.7605, "longitude": -122.4222}, {"latitude": 37.7605, "longitude": -122.4206},
				{"latitude": 37.7593, "longitude": -122.4206}, {"latitude": 37.7593, "longitude": -122.4222}]},
			{"code": 104, "name": "Downtown Spaces", "parkingType": "BY_SPACE", "isSpace": true, "latitude": 37.7793, "longtitude": -122.4192, "rate": 3.0,
				"barriers": [], "polygon": [{"latitude": 37.7805, "longitude": -122.4210}, {"latitude": 37.7805, "longitude": -122.4175},
				{"latitude": 37.7780, "longitude": -122.4175}, {"latitude": 37.7780, "longitude": -122.4210}]}]},
		{"id": 2, "name": "Oakland", "Latitude": 37.8044, "Longitude": -122.2712, "minSpaceLength": 3, "maxSpaceLength": 5,
			"locationSensetivity": 500, "cityType": 0, "zones": [
			{"code": 201, "name": "Lake Merritt", "parkingType": "ON_STREET", "latitude": 37.8030, "longtitude": -122.2590, "rate": 2.0,
				"barriers": [], "polygon": [{"latitude": 37.8045, "longitude": -122.2610}, {"latitude": 37.8045, "longitude": -122.2570},
				{"latitude": 37.8015, "longitude": -122.2570}, {"latitude": 37.8015, "longitude": -122.2610}]},
			{"code": 202, "name": "Jack London Valet", "parkingType": "VALET", "latitude": 37.7950, "longtitude": -122.2760, "rate": 12.0,
				"barriers": [], "polygon": [{"latitude": 37.7960, "longitude": -122.2775}, {"latitude": 37.7960, "longitude": -122.2745},
				{"latitude": 37.7940, "longitude": -122.2745}, {"latitude": 37.7940, "longitude": -122.2775}]}]},
		{"id": 3, "name": "Los Angeles", "Latitude": 34.0522, "Longitude": -118.2437, "minSpaceLength": 3, "maxSpaceLength": 5,
			"locationSensetivity": 800, "cityType": 0, "zones": [
			{"code": 301, "name": "Downtown LA", "parkingType": "ON_STREET", "latitude": 34.0505, "longtitude": -118.2500, "rate": 2.5,
				"barriers": [], "polygon": [{"latitude": 34.0525, "longitude": -118.2525}, {"latitude": 34.0525, "longitude": -118.2475},
				{"latitude": 34.0485, "longitude": -118.2475}, {"latitude": 34.0485, "longitude": -118.2525}]}]}]
	}
	""";
}
