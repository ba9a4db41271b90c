var S = {
  blocked_title: "Harmful website blocked",
  blocked_text: "This website may try to steal your data or harm your device:",
  pc_title: "Website blocked",
  pc_text: "Parental control does not allow websites of this kind:",
  imsi_title: "Browsing protection is not available",
  imsi_text: "Browsing protection is not available on this device or SIM card.",
  not_activated_title: "Browsing protection is not activated",
  not_activated_text: "Activate your subscription to browse safely:",
  expired_title: "Your subscription has expired",
  expired_text: "Renew your subscription to browse safely:",
  enter_anyway: "Open the website anyway",
  back: "Go back",
  buy: "Buy now"
};
